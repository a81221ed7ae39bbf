/*
 * Lets the user tick any number of an attribute's options and hands the edited attribute back to
 * the caller. It reuses SingleChoiceActivity's intent extras, so an intent from createIntent
 * carries the attribute as JSON plus the row index, and the static readers on either class decode
 * results from both screens. onCreate decodes the attribute and ticks its rows; the done menu
 * action copies the ticks onto the options and returns the whole attribute.
 */
package com.ralmevan.geappkit.listingkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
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
 * Picks any of an attribute's options, ticked at the start for its default options. Done returns the attribute with
 * each option's checked flag set, and the caller's row index.
 */
public class MultipleChoiceActivity extends BaseActivity {
    private Attribute attribute;
    private ListView listView;

    /**
     * Builds the same extras as SingleChoiceActivity and only swaps the target class, so both
     * screens share one intent format.
     */
    public static Intent createIntent(Context context, Attribute attribute, int position) {
        return SingleChoiceActivity.createIntent(context, attribute, position).setClass(context, MultipleChoiceActivity.class);
    }

    public static int getPosition(Intent data) {
        return SingleChoiceActivity.getPosition(data);
    }

    /**
     * Gives the same value as getPosition.
     */
    public static int getAttributeIndex(Intent data) {
        return getPosition(data);
    }

    public static Attribute getAttribute(Intent data) {
        return SingleChoiceActivity.getAttribute(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice);
        // The attribute is decoded fresh from the launch intent's JSON, so ticks are written onto
        // this copy and not onto the caller's object.
        attribute = getAttribute(getIntent());
        setTitle(attribute.name);

        List<String> names = new ArrayList<>();
        for (AttributeOption option : attribute.options) names.add(option.name);
        listView = findViewById(R.id.list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // Row i matches option i because names was filled in the same order. A row starts ticked
        // when its option is already checked or is among the defaults; with defaultOptions null,
        // only checked counts. For options [A, B, C] with B checked and defaults [C], rows 1 and 2
        // start ticked.
        for (int i = 0; i < attribute.options.size(); i++) {
            AttributeOption option = attribute.options.get(i);
            listView.setItemChecked(i, option.checked || (attribute.defaultOptions != null && attribute.defaultOptions.contains(option)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choice, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_done) return super.onOptionsItemSelected(item);
        // Every option is overwritten, so a default the user unticked comes back with checked
        // false.
        for (int i = 0; i < attribute.options.size(); i++) {
            attribute.options.get(i).checked = listView.isItemChecked(i);
        }
        // Copying the launch extras keeps the row index for the caller; the attribute extra is
        // then replaced by the edited JSON.
        setResult(RESULT_OK, new Intent().putExtras(getIntent())
                .putExtra(SingleChoiceActivity.EXTRA_ATTRIBUTE, new Gson().toJson(attribute, Attribute.class)));
        finish();
        return true;
    }
}
