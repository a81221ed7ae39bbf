package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.CountryManager;
import com.ralmevan.geclassifiedkit.manager.CategoryCache;
import com.ralmevan.geclassifiedkit.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a category: the country's categories (loaded once into CategoryCache), then a category's subcategories. A
 * category without subcategories comes back, with the caller's attribute row.
 */
public class CategoryPickerActivity extends ErrorHandlingActivity {
    private static final String EXTRA_CATEGORY = "co.ralmevan.assistant.category";
    private static final String EXTRA_ATTRIBUTE_INDEX = "co.ralmevan.assistant.attribute_index";

    public static Intent createIntent(Context context, int attributeIndex) {
        return new Intent(context, CategoryPickerActivity.class).putExtra(EXTRA_ATTRIBUTE_INDEX, attributeIndex);
    }

    public static Intent newIntent(Context context, int attributeIndex) {
        return createIntent(context, attributeIndex);
    }

    public static Category getCategory(Intent data) {
        return new Gson().fromJson(data.getStringExtra(EXTRA_CATEGORY), Category.class);
    }

    public static Category getSelectedCategory(Intent data) {
        return getCategory(data);
    }

    public static int getAttributeIndex(Intent data) {
        return data.getIntExtra(EXTRA_ATTRIBUTE_INDEX, -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice);
        if (CategoryCache.getInstance().categories != null) {
            show(CategoryCache.getInstance().categories);
            return;
        }
        ApiClient.getInstance().getCategories(CountryManager.getInstance().getCountryCode(), new ApiCallback<List<Category>>() {
            @Override
            public void onSuccess(List<Category> categories) {
                CategoryCache.getInstance().categories = categories;
                show(categories);
            }

            @Override
            public void onFailure(ApiError error) {
                handleError(error);
            }
        });
    }

    private void show(final List<Category> categories) {
        List<String> names = new ArrayList<>();
        for (Category category : categories) names.add(category.name);
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, row, id) -> {
            Category category = categories.get(row);
            if (category.subcategories != null && !category.subcategories.isEmpty()) {
                setTitle(category.name);
                show(category.subcategories);
                return;
            }
            setResult(RESULT_OK, new Intent().putExtras(getIntent())
                    .putExtra(EXTRA_CATEGORY, new Gson().toJson(category, Category.class)));
            finish();
        });
    }
}
