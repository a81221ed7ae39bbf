/*
 * Follows a search from the category screen. The search field there starts SearchActivity, and
 * typed text yields suggestions. Picking a suggestion returns a filter that the category screen
 * applies to its listings. The result is handed back with receiveResult, and the category's list
 * is read once it settles at four items.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void anOptionSuggestedForTheTypedTextFiltersTheCategory() throws Exception {
        // CategoryActivityTest.openPhones supplies a category screen already loaded from this
        // rule's server.
        CategoryActivity category = CategoryActivityTest.openPhones(rest);

        category.getSupportActionBar().getCustomView().findViewById(R.id.search_edit_text).performClick();
        Intent started = shadowOf(category).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        search.searchInput.setText("sams");
        ListView suggestions = search.findViewById(R.id.search_suggestions);
        // Suggestions arrive asynchronously, so the test waits for exactly one match for the
        // partial text before reading it.
        RestStandIn.await(() -> suggestions.getAdapter().getCount() == 1);
        assertEquals("Brand: Samsung", suggestions.getAdapter().getItem(0));
        shadowOf(suggestions).performItemClick(0);
        shadowOf(category).receiveResult(started, Activity.RESULT_OK, shadowOf(search).getResultIntent());

        RestStandIn.await(() -> category.classifieds.size() == 4);
        List<String> titles = new ArrayList<>();
        for (Object item : category.classifieds) titles.add(((ClassifiedItem) item).title);
        // Comparing the joined titles checks both which listings pass the filter and the order
        // they are shown in.
        assertEquals("[Galaxy S22, Galaxy Note 20, Galaxy A52, Galaxy S21]", titles.toString());
    }
}
