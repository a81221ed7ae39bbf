/*
 * Lets the user pick one option of an attribute, or none when the attribute is not required, and
 * returns as soon as a row is tapped. The launch intent carries the attribute as JSON plus the
 * caller's row index; the result copies those extras and adds the picked option as JSON.
 * MultipleChoiceActivity reuses the same keys and readers, so these extras form the contract
 * between both screens and their callers.
 */
package com.ralmevan.geappkit.listingkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.AttributeOption;
import com.ralmevan.geappkit.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of an attribute's options. The result carries the option (none when an attribute that is not required
 * is cleared), the attribute and the caller's row index.
 */
public class SingleChoiceActivity extends BaseActivity {
    /**
     * Package-visible so MultipleChoiceActivity can overwrite the attribute extra in its own
     * result.
     */
    static final String EXTRA_ATTRIBUTE = "co.ralmevan.assistant.attribute";
    static final String EXTRA_POSITION = "co.ralmevan.assistant.position";
    /**
     * Only ever set in a result, and only when a real option was tapped.
     */
    private static final String EXTRA_OPTION = "co.ralmevan.assistant.option";

    public static Intent createIntent(Context context, Attribute attribute, int position) {
        return new Intent(context, SingleChoiceActivity.class)
                .putExtra(EXTRA_ATTRIBUTE, new Gson().toJson(attribute, Attribute.class))
                .putExtra(EXTRA_POSITION, position);
    }

    /** The row index given to createIntent, or -1. */
    public static int getPosition(Intent data) {
        return data.getIntExtra(EXTRA_POSITION, -1);
    }

    /**
     * Gives the same value as getPosition.
     */
    public static int getAttributeIndex(Intent data) {
        return getPosition(data);
    }

    /**
     * Decodes a new Attribute on every call, so changes to one returned object do not show up in
     * the next.
     */
    public static Attribute getAttribute(Intent data) {
        return new Gson().fromJson(data.getStringExtra(EXTRA_ATTRIBUTE), Attribute.class);
    }

    /** The option picked, or null when none was. */
    public static AttributeOption getSelectedOption(Intent data) {
        // When the none row was tapped the extra is absent, the string is null and Gson returns
        // null for it.
        return new Gson().fromJson(data.getStringExtra(EXTRA_OPTION), AttributeOption.class);
    }

    public static AttributeOption getOption(Intent data) {
        return getSelectedOption(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice);
        final Attribute attribute = getAttribute(getIntent());
        setTitle(attribute.name);

        // An attribute that is not required can be cleared: its first row picks no option.
        final int first = attribute.required ? 0 : 1;
        // Row order is the optional none row first, then the options in list order, so row r maps
        // to option r minus first.
        List<String> names = new ArrayList<>();
        if (first == 1) names.add(getString(R.string.listingkit_none));
        for (AttributeOption option : attribute.options) names.add(option.name);
        ListView listView = findViewById(R.id.list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        if (attribute.defaultOption != null) {
            // The default is found with indexOf and shifted by first; for an optional attribute
            // whose default is option 2, row 3 starts ticked.
            listView.setItemChecked(first + attribute.options.indexOf(attribute.defaultOption), true);
        }
        listView.setOnItemClickListener((parent, view, row, id) -> {
            // Copying the launch extras returns the attribute and row index along with the choice.
            Intent data = new Intent().putExtras(getIntent());
            // Only the none row lies below first; for an optional attribute, tapping row 2 returns
            // option 1, while row 0 leaves the option extra unset.
            if (row >= first) {
                data.putExtra(EXTRA_OPTION, new Gson().toJson(attribute.options.get(row - first), AttributeOption.class));
            }
            setResult(RESULT_OK, data);
            // Finishing on the tap itself is why this screen has no done action.
            finish();
        });
    }
}
