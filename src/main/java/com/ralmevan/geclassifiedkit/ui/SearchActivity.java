/*
 * Searches within a category that arrives as a Gson string, and returns a result either on the
 * search key or on a tapped suggestion. The category's filtering attributes are loaded once. Each
 * option of a single-choice attribute becomes an entry in two parallel lists, choiceAttributes and
 * choiceOptions. suggest runs on every text change and once more when the attributes arrive, so
 * text typed before the load finishes still gets suggestions. shown maps each visible suggestion
 * row to its index in the parallel lists.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.AttributeFormFieldType;
import com.ralmevan.geappkit.listingkit.model.AttributeGroup;
import com.ralmevan.geappkit.listingkit.model.AttributeOption;
import com.ralmevan.geappkit.listingkit.model.ListingSettings;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search in a category: the typed text comes back as the query when the search key is pressed, or, when the text
 * names an option of one of the category's single-choice filters ("Brand: Apple" for "app"), that attribute and
 * option come back, picked from the suggestions.
 */
public class SearchActivity extends ErrorHandlingActivity {
    private static final String EXTRA_CATEGORY = "co.ralmevan.assistant.category";
    private static final String EXTRA_QUERY = "co.ralmevan.assistant.query";
    private static final String EXTRA_ATTRIBUTE = "co.ralmevan.assistant.attribute";
    private static final String EXTRA_OPTION = "co.ralmevan.assistant.option";

    public static Intent createIntent(Context context, Category category, String query) {
        // The query may be null; it only prefills the search box.
        return new Intent(context, SearchActivity.class)
                .putExtra(EXTRA_CATEGORY, new Gson().toJson(category, Category.class)).putExtra(EXTRA_QUERY, query);
    }

    /** The text searched for, or null for none (an option was picked, or the text was cleared). */
    public static String getQuery(Intent data) {
        return data.getStringExtra(EXTRA_QUERY);
    }

    public static Attribute getAttribute(Intent data) {
        return new Gson().fromJson(data.getStringExtra(EXTRA_ATTRIBUTE), Attribute.class);
    }

    public static AttributeOption getOption(Intent data) {
        return new Gson().fromJson(data.getStringExtra(EXTRA_OPTION), AttributeOption.class);
    }

    /** Each single-choice filter's options, as pairs. */
    private final List<Attribute> choiceAttributes = new ArrayList<>();
    /**
     * Filled together with choiceAttributes in the load's success, so index i of each belongs to
     * the same pair; an attribute with three options appears three times there.
     */
    private final List<AttributeOption> choiceOptions = new ArrayList<>();
    /** The suggestions shown: indexes into the pairs above. */
    private final List<Integer> shown = new ArrayList<>();
    /**
     * Holds the display strings in the same order as shown.
     */
    private ArrayAdapter<String> suggestions;
    EditText searchInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Category category = new Gson().fromJson(getIntent().getStringExtra(EXTRA_CATEGORY), Category.class);

        searchInput = findViewById(R.id.search_input);
        searchInput.setHint(category.name);
        // Set before the text watcher is attached, so this prefill does not call suggest; the
        // attribute load calls it later.
        searchInput.setText(getIntent().getStringExtra(EXTRA_QUERY));
        searchInput.setOnEditorActionListener((view, actionId, event) -> {
            // Returning false leaves any other editor action to its default handling.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            String query = searchInput.getText().toString().trim();
            // Empty or whitespace-only text comes back as a null query rather than "".
            finishWith(new Intent().putExtra(EXTRA_QUERY, TextUtils.isEmpty(query) ? null : query));
            return true;
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                suggest();
            }
        });

        ListView suggestionList = findViewById(R.id.search_suggestions);
        suggestions = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        suggestionList.setAdapter(suggestions);
        suggestionList.setOnItemClickListener((parent, view, row, id) -> {
            // shown turns the row into a pair index; if only options 3 and 7 match, row 1 gives
            // pair 7.
            int pair = shown.get(row);
            Gson gson = new Gson();
            finishWith(new Intent().putExtra(EXTRA_ATTRIBUTE, gson.toJson(choiceAttributes.get(pair), Attribute.class))
                    .putExtra(EXTRA_OPTION, gson.toJson(choiceOptions.get(pair), AttributeOption.class)));
        });

        // Without the filters (a failure) the search still works, with no suggestions.
        ApiClient.getInstance().getCategoryAttributes(category.id, "filtering", AccountManager.getInstance().getLocationId(),
                new ApiCallback<ListingSettings>() {
                    @Override
                    public void onSuccess(ListingSettings settings) {
                        for (AttributeGroup group : settings.attributeGroups) {
                            for (Attribute attribute : group.attributes) {
                                // Only single-choice attributes are kept, and each of their
                                // options becomes one pair.
                                if (attribute.fieldType != AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.mValue) continue;
                                for (AttributeOption option : attribute.options) {
                                    choiceAttributes.add(attribute);
                                    choiceOptions.add(option);
                                }
                            }
                        }
                        // Runs once the pairs exist, so text already typed gets its suggestions.
                        suggest();
                    }
                });
    }

    /** Shows the options whose names hold the typed text. */
    void suggest() {
        // Both the text and the option names are lowercased with the default locale, so matching
        // ignores case.
        String text = searchInput.getText().toString().trim().toLowerCase(Locale.getDefault());
        // shown and the adapter are cleared and filled together, so row i of the list always maps
        // to shown.get(i).
        shown.clear();
        suggestions.clear();
        // The empty-text test sits in the loop condition, so clearing the box leaves both lists
        // empty.
        for (int i = 0; !text.isEmpty() && i < choiceOptions.size(); i++) {
            if (choiceOptions.get(i).name.toLowerCase(Locale.getDefault()).contains(text)) {
                shown.add(i);
                suggestions.add(getString(R.string.search_suggestion, choiceAttributes.get(i).name, choiceOptions.get(i).name));
            }
        }
    }

    private void finishWith(Intent result) {
        // The keyboard is hidden before the result is set and the screen closes.
        hideKeyboard();
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
