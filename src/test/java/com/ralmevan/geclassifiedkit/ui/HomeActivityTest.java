/*
 * Opens HomeActivity against the seeded market and checks the banner and category pagers it fills
 * from the server. open waits until both pagers have at least one page, then lays out the window
 * at 480 by 800 so their pages have views. page reaches a page's view through the adapter's
 * Fragment. openedCategory reads the Category that the started CategoryActivity received as JSON.
 * Taps are checked by the intents they start and, for a banner, by the access_count the server
 * keeps.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.model.Category;
import com.squareup.picasso.PicassoProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the launcher shows the market's banners and categories from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule public final RestStandIn rest = new RestStandIn();

    /**
     * Set by open, which each test calls first. pager and page read it.
     */
    private HomeActivity home;

    /** The home once both lists arrived, laid out on a phone's screen. */
    private void open() throws InterruptedException {
        Robolectric.setupContentProvider(PicassoProvider.class);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The two lists load separately, so the wait needs each pager's adapter to report a page.
        RestStandIn.await(() -> pager(R.id.banner_pager).getAdapter().getCount() > 0
                && pager(R.id.category_pager).getAdapter().getCount() > 0);
        // Laying out the whole window at phone size creates the current pages' fragment views.
        View screen = home.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
    }

    private ViewPager pager(int id) {
        return home.findViewById(id);
    }

    /** The category a started CategoryActivity shows. */
    private String openedCategory() {
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), opened.getComponent().getClassName());
        // The category travels as JSON under this extra key, and only its name is compared.
        return new Gson().fromJson(opened.getStringExtra("co.ralmevan.assistant.category"), Category.class).name;
    }

    private View page(int pagerId, int position) {
        ViewPager pager = pager(pagerId);
        // The adapter's instantiateItem hands back the Fragment at that position. Its view exists
        // only if the page has been created, by open's layout or by moving the pager.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    @Test
    public void theHomeShowsTheCategoriesAndATapOpensOne() throws Exception {
        open();
        // the seven categories served for Malaysia fill one page of eight
        assertEquals(1, pager(R.id.category_pager).getAdapter().getCount());
        View page = page(R.id.category_pager, 0);
        // Labels 0 and 6 are the first and last of the seven categories on the page.
        assertEquals("Vehicles", ((TextView) page.findViewById(R.id.category_label_0)).getText().toString());
        assertEquals("Room Sharing", ((TextView) page.findViewById(R.id.category_label_6)).getText().toString());

        // Button 1 is the second category, Property.
        page.findViewById(R.id.category_button_1).performClick();
        assertEquals("Property", openedCategory());
    }

    @Test
    public void aBannerTapOpensItsTargetAndTheStandInCountsIt() throws Exception {
        open();
        // banner 4 is Singapore's
        assertEquals(3, pager(R.id.banner_pager).getAdapter().getCount());
        page(R.id.banner_pager, 0).performClick();
        assertEquals("Vehicles", openedCategory());
        // The tap also reports the banner to the server asynchronously, so its access_count is
        // awaited instead of read at once.
        RestStandIn.await(() -> rest.server.find("banners", 1).get("access_count").getAsInt() == 1);

        // banner 3 is bob's: his profile shows with his listings
        pager(R.id.banner_pager).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        page(R.id.banner_pager, 2).performClick();
        // The started intent is checked with UserActivityTest.shownProfile.
        assertEquals("bob: Galaxy S22", UserActivityTest.shownProfile(shadowOf(home).getNextStartedActivity()));
    }
}
