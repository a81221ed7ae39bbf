package com.ralmevan.geappkit.photoviewerkit.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.ListingImage;
import com.ralmevan.geappkit.listingkit.ui.fragment.ListingImageFragment;
import com.ralmevan.geappkit.photoviewerkit.ui.viewer.PhotoViewerFragment;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void aListingPhotoOpensTheViewerOverAllTheListingsPhotos() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        ArrayList<String> urls = new ArrayList<>();
        for (int id = 1; id <= 3; id++) urls.add(rest.server.url() + "/media/listings/" + id + ".jpg");
        ListingImage second = new Gson().fromJson("{\"id\": 2, \"image_url\": \"" + urls.get(1) + "\"}", ListingImage.class);
        FragmentActivity listing = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        listing.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ListingImageFragment.newInstance(second, 1, urls)).commitNow();

        listing.findViewById(R.id.listing_image).performClick();
        Intent started = shadowOf(listing).getNextStartedActivity();
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, started).setup().get();

        assertEquals(3, viewer.viewPager.getAdapter().getCount());
        assertEquals("2 / 3", viewer.getTitle().toString());
        PhotoViewerFragment shown = null;
        for (Fragment page : viewer.getSupportFragmentManager().getFragments()) {
            if (page.isResumed()) shown = (PhotoViewerFragment) page;
        }
        assertEquals(urls.get(1), shown.imageUrl);
        ImageView photo = shown.getView().findViewById(R.id.photo_view);
        RestStandIn.await(() -> photo.getDrawable() instanceof BitmapDrawable);
    }
}
