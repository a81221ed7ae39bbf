/*
 * Checks that tapping a listing's second photo opens the photo viewer over all three of that
 * listing's photos, on the tapped one. A ClassifiedActivity loads from the REST server held by the
 * RestStandIn rule. The test pages the pager to index 1 and finds the fragment whose image URL
 * ends in /2.jpg. It clicks that fragment and builds the viewer from the intent the click
 * recorded. Then it checks the page count, the "2 / 3" title, the shown photo's URL, and that its
 * bitmap arrives.
 */
package com.ralmevan.geappkit.photoviewerkit.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.ui.fragment.ListingImageFragment;
import com.ralmevan.geappkit.photoviewerkit.ui.viewer.PhotoViewerFragment;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.ralmevan.geclassifiedkit.ui.ClassifiedActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void aListingsPhotoOpensTheViewerOverAllItsPhotos() throws Exception {
        // Registering PicassoProvider gives Picasso its context under Robolectric; without it,
        // image loads in the listing and viewer fail.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ClassifiedItem item = new ClassifiedItem();
        item.id = 1;
        ClassifiedActivity listing = Robolectric.buildActivity(ClassifiedActivity.class,
                ClassifiedActivity.createIntent(RuntimeEnvironment.getApplication(), item)).setup().get();
        // The pager and its adapter exist only after the listing's data has come back from the
        // server, so the test polls for both.
        RestStandIn.await(() -> listing.findViewById(R.id.photo_pager) != null
                && ((ViewPager) listing.findViewById(R.id.photo_pager)).getAdapter() != null);
        ((ViewPager) listing.findViewById(R.id.photo_pager)).setCurrentItem(1, false);
        // Idling runs the posted work that creates and attaches the page-1 fragment, so it appears
        // among the fragments searched below.
        shadowOf(Looper.getMainLooper()).idle();

        ListingImageFragment second = null;
        // Every attached page is checked and the last match is kept; if none matches, second stays
        // null and the click below throws.
        for (Fragment page : listing.getSupportFragmentManager().getFragments()) {
            if (page instanceof ListingImageFragment && ((ListingImageFragment) page).image.imageUrl.endsWith("/2.jpg")) {
                second = (ListingImageFragment) page;
            }
        }
        second.getView().performClick();
        // The click only records the intent, so the viewer is started by hand from what the
        // listing tried to launch.
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class,
                shadowOf(listing).getNextStartedActivity()).setup().get();

        assertEquals(3, viewer.viewPager.getAdapter().getCount());
        // The title counts pages from one: the second of three photos reads "2 / 3".
        assertEquals("2 / 3", viewer.getTitle().toString());
        PhotoViewerFragment shown = null;
        for (Fragment page : viewer.getSupportFragmentManager().getFragments()) {
            // Only the fragment of the page on screen is resumed, so that one is taken as the
            // photo shown.
            if (page.isResumed()) shown = (PhotoViewerFragment) page;
        }
        assertEquals(second.image.imageUrl, shown.imageUrl);
        ImageView photo = shown.getView().findViewById(R.id.photo_view);
        // The ImageView holds a BitmapDrawable only once Picasso has delivered the downloaded
        // image, which proves the photo actually loaded.
        RestStandIn.await(() -> photo.getDrawable() instanceof BitmapDrawable);
    }
}
