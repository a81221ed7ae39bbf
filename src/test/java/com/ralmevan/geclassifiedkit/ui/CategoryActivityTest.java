/*
 * Checks CategoryActivity's listings for the Phones category, seen by alice, against the REST
 * server. openPhones signs alice in, opens category 31 and waits for the first page and the
 * attribute set. The first test narrows by brand through SingleChoiceActivity and by price through
 * FilterActivity. Each pick is handed back with receiveResult, and the test waits for the list to
 * reload. The second test scrolls to the end and waits for the next page to be appended.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmevan.geappkit.listingkit.ui.FilterActivity;
import com.ralmevan.geappkit.listingkit.ui.SingleChoiceActivity;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.ralmevan.geclassifiedkit.ui.view.AttributeViewHolder;

import java.util.ArrayList;
import java.util.List;

import com.squareup.picasso.PicassoProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void listingsFilteredByPriceAndAnAttribute() throws Exception {
        CategoryActivity activity = openPhones(rest);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Adapter position 0 is the header holding the attribute and filter buttons.
        AttributeViewHolder filters = (AttributeViewHolder) list.findViewHolderForAdapterPosition(0);

        filters.secondAttributeButton.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The button only records an intent, so the chooser is built from it and its result handed
        // back as the system would.
        SingleChoiceActivity brand = Robolectric.buildActivity(SingleChoiceActivity.class, started).setup().get();
        // Picks the chooser's item at position 1; that brand leaves six listings.
        shadowOf((ListView) brand.findViewById(R.id.list_view)).performItemClick(1);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(brand).getResultIntent());
        RestStandIn.await(() -> titles(activity).size() == 6);

        filters.filterButton.performClick();
        started = shadowOf(activity).getNextStartedActivity();
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, started).setup().get();
        RecyclerView rows = filter.findViewById(R.id.recycler_view);
        ((EditText) rows.getChildAt(0).findViewById(R.id.field_value)).setText("1000");
        ((EditText) rows.getChildAt(1).findViewById(R.id.field_value)).setText("2,500");
        shadowOf(filter).clickMenuItem(R.id.action_done);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // Price and brand together leave three listings, whose titles are compared in the order
        // shown.
        RestStandIn.await(() -> titles(activity).size() == 3);

        assertEquals("[iPhone 12 mini, iPhone 11, iPhone 12, 128 GB]", titles(activity).toString());
    }

    @Test
    public void aSecondPageIsAppended() throws Exception {
        CategoryActivity activity = openPhones(rest);
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        // Scrolling far past the end of the list triggers loading of the next page.
        list.scrollBy(0, 100_000);
        // Twelve listings means a second page of two was added after the first ten.
        RestStandIn.await(() -> activity.classifieds.size() == 12);

        assertEquals("iPhone 12, 128 GB", titles(activity).get(11));
    }

    /** Phones, seen by alice, who lives in Kuala Lumpur where the seeded phones are. */
    static CategoryActivity openPhones(RestStandIn rest) throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // alice is signed in because the seeded phones are in her city.
        AccountManager.getInstance().login(new Gson().fromJson(rest.server.find("accounts", 1), Account.class), "alice-token");
        ApiClient.getInstance().setToken("alice-token");
        Category phones = new Category();
        phones.id = 31;
        phones.name = "Phones";
        Intent intent = CategoryActivity.createIntent(RuntimeEnvironment.getApplication(), phones);
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        // The listings and the attribute set arrive from separate calls, so the wait covers both.
        RestStandIn.await(() -> activity.classifieds.size() == 10 && activity.attributeSet != null);
        // Idling lets the RecyclerView bind the header, so findViewHolderForAdapterPosition(0)
        // finds it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Titles in the activity's current order, so assertions check order as well as content.
     */
    private static List<String> titles(CategoryActivity activity) {
        List<String> titles = new ArrayList<>();
        for (ClassifiedItem item : activity.classifieds) titles.add(item.title);
        return titles;
    }
}
