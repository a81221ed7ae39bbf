/*
 * Pages through photo URLs passed in the intent, one PhotoViewerFragment per URL, and keeps the
 * title at "current / total". createIntent packs the URLs and start index that onCreate reads
 * back. Each fragment reports taps through ViewerListener's onViewTap, which toggles the action
 * bar.
 */
package com.ralmevan.geappkit.photoviewerkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import com.ralmevan.geappkit.ui.BaseActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.photoviewerkit.ui.viewer.PhotoViewerFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Full-screen photos, one page each, opened at a given one; a tap on a photo shows or hides the action bar. */
public class PhotoViewerActivity extends BaseActivity implements PhotoViewerFragment.ViewerListener {
    private static final String EXTRA_URLS = "com.ralmevan.geappkit.photo_urls";
    private static final String EXTRA_INDEX = "com.ralmevan.geappkit.photo_index";

    public static Intent createIntent(Context context, List<String> photoUrls, int index) {
        // The list is copied into an ArrayList because this intent extra takes only that type.
        return new Intent(context, PhotoViewerActivity.class)
                .putStringArrayListExtra(EXTRA_URLS, new ArrayList<>(photoUrls))
                .putExtra(EXTRA_INDEX, index);
    }

    private ArrayList<String> photoUrls;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        photoUrls = getIntent().getStringArrayListExtra(EXTRA_URLS);

        viewPager = findViewById(R.id.photo_viewer_pager);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return PhotoViewerFragment.newInstance(photoUrls.get(position));
            }

            @Override
            public int getCount() {
                return photoUrls.size();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition();
            }
        });
        // No smooth scroll, so the viewer opens straight on the chosen photo; a missing index
        // extra means the first photo.
        viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_INDEX, 0), false);
        // Called directly because selecting page 0 while already on page 0 fires no
        // onPageSelected, which would leave the title unset.
        showPosition();
    }

    private void showPosition() {
        // Positions count from 1: the third of five photos reads "3 / 5". Locale.US keeps Western
        // digits in every locale.
        setTitle(String.format(Locale.US, "%d / %d", viewPager.getCurrentItem() + 1, photoUrls.size()));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onViewTap() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }
}
