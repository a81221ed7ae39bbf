/*
 * Checks the two lists for seeded account 1. FavoriteActivity must list the one classified
 * favourited through a row written straight into the server's favorites table. FollowingActivity
 * must list eight classifieds. A tap on the first row of either list must start
 * ClassifiedActivity. listed waits for the adapter to reach an exact count and then lays the list
 * out by hand, so the rows exist as views to click. AccountManager is a shared instance, so
 * tearDown logs out to keep the session from reaching later tests.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J11: alice's favourite listings, and the listings of bob, whom she follows. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {
    /**
     * A new RestStandIn per test, so the favourite added below does not reach other tests.
     */
    @Rule public final RestStandIn rest = new RestStandIn();

    @After
    public void tearDown() {
        AccountManager.getInstance().logout();
    }

    /**
     * Waits until the adapter holds exactly count items, then measures and lays out the list at
     * 480 by 800 pixels. Only rows that fit in that area become child views, so only the first
     * rows can be clicked.
     */
    private static RecyclerView listed(RecyclerView list, int count) throws InterruptedException {
        RestStandIn.await(() -> list.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void favouritesAndFollowedUsersListingsAreListed() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        AccountManager.getInstance().login(new Gson().fromJson(rest.server.find("accounts", 1), Account.class), "alice-token");
        ApiClient.getInstance().setToken("alice-token");
        JsonObject favorite = new JsonObject();
        favorite.addProperty("user_id", 1);
        favorite.addProperty("classified_id", 2);
        // The row is added before the screen opens, so the screen's first request already sees the
        // favourite.
        rest.server.table("favorites").add(favorite);

        FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        RecyclerView list = listed(favorites.findViewById(R.id.favorite_classifieds_recycler_view), 1);
        // The only item's id is 2, the classified_id of the favourite added above.
        assertEquals(2, list.getAdapter().getItemId(0));
        list.getChildAt(0).performClick();
        assertEquals(ClassifiedActivity.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());

        // bob's eight active listings
        FollowingActivity following = Robolectric.buildActivity(FollowingActivity.class).setup().get();
        // Eight listings belong to the account that account 1 follows. The first laid-out row is
        // then tapped.
        listed(following.findViewById(R.id.following_classifieds_recycler_view), 8).getChildAt(0).performClick();
        assertEquals(ClassifiedActivity.class.getName(), shadowOf(following).getNextStartedActivity().getComponent().getClassName());
    }
}
