/*
 * Lets the user pick a subcategory of a category that arrives as a Gson string in the launching
 * intent, then opens publishing in that subcategory. onCreate parses the category and lists its
 * subcategories' names, and a row index picks the subcategory. A logged-in user goes to
 * PublishClassifiedActivity with request code 0. A guest goes to AccountActivity with no result
 * expected, so after logging in the user must tap a row again. A successful result for request 0
 * is passed on unchanged to this activity's caller.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.ClassifiedDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Posting in a category that has subcategories: the user picks the subcategory, then publishes there (after logging
 * in, for a guest). The published listing comes back as PublishClassifiedActivity returns it.
 */
public class PostCategoryActivity extends ErrorHandlingActivity {
    private static final String EXTRA_CATEGORY = "co.ralmevan.assistant.category";

    public static Intent createIntent(Context context, Category category) {
        // The category is serialised as a Category, and onCreate parses it back with the same
        // type.
        return new Intent(context, PostCategoryActivity.class).putExtra(EXTRA_CATEGORY, new Gson().toJson(category, Category.class));
    }

    public static ClassifiedDetail getClassifiedExtra(Intent intent) {
        return PublishClassifiedActivity.getClassifiedExtra(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice);
        Category category = new Gson().fromJson(getIntent().getStringExtra(EXTRA_CATEGORY), Category.class);
        setTitle(category.name);
        // The subcategories list must not be null, since the loop below iterates it.
        final List<Category> subcategories = category.subcategories;
        List<String> names = new ArrayList<>();
        // names keeps the order of subcategories, so a tapped row index is also the index into
        // subcategories.
        for (Category subcategory : subcategories) names.add(subcategory.name);
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, row, id) -> {
            if (AccountManager.getInstance().isLoggedIn()) {
                startActivityForResult(PublishClassifiedActivity.createIntent(this, subcategories.get(row)), 0);
            } else {
                startActivity(AccountActivity.createIntent(this));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // Forwarding data unchanged hands the published listing to this activity's caller,
            // which reads it with getClassifiedExtra.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
