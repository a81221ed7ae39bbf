/*
 * Runs the app's main screen: two tabs switch between the home content and a chat list fragment
 * added under a tag. The home content's two ViewPagers show banners and categories loaded from the
 * server for the country CountryManager gives. Both loads run once in onCreate: banners land in
 * this activity's list and categories in the shared CategoryCache, and each success calls
 * notifyDataSetChanged on its pager. A connectivity receiver, registered in onCreate and
 * unregistered in onDestroy, re-sends each change through BroadcastRegistry.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.ratekit.RateKit;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.CountryManager;
import com.ralmevan.geclassifiedkit.manager.CategoryCache;
import com.ralmevan.geclassifiedkit.model.Banner;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.ui.category.BannerFragment;
import com.ralmevan.geclassifiedkit.ui.category.CategoryPageFragment;
import com.ralmevan.geclassifiedkit.ui.category.ChatListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. Its home tab pages the market's banners (a BannerFragment each) and the category
 * grid (a CategoryPageFragment per eight categories of CategoryCache.categories, which it loads for
 * the country); its chats tab hosts ChatListFragment, whose options menu comes with it. It tells
 * the chats tab of the device's network changes (kNetworkingStateDidChangeNotification). Each launch counts as a use
 * of the app for RateKit, which asks for a rating when its default policy is met.
 */
public class HomeActivity extends ErrorHandlingActivity {
    private static final String CHATS_TAG = "chats";

    final List<Banner> banners = new ArrayList<>();
    private View homeContent;
    private View homeTab;
    private View chatsTab;
    private ViewPager bannerPager;
    private ViewPager categoryPager;

    /**
     * Forwards each system connectivity change as an app-internal broadcast with no extras, so
     * listeners learn only that something changed and must read the network state themselves.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastRegistry.getInstance().sendBroadcast(new Intent("kNetworkingStateDidChangeNotification"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        homeContent = findViewById(R.id.home_content);
        bannerPager = findViewById(R.id.banner_pager);
        bannerPager.setAdapter(new Pages() {
            @Override
            public Fragment getItem(int position) {
                return BannerFragment.newInstance(banners.get(position), position);
            }

            @Override
            public int getCount() {
                return banners.size();
            }
        });
        categoryPager = findViewById(R.id.category_pager);
        categoryPager.setAdapter(new Pages() {
            @Override
            public Fragment getItem(int position) {
                return CategoryPageFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                List<Category> categories = CategoryCache.getInstance().categories;
                // Ceiling of size / 8: 17 categories give (17 + 7) / 8 = 3 pages, 16 give 2, and
                // an empty or null cache gives 0 pages.
                return categories == null ? 0 : (categories.size() + 7) / 8;
            }
        });

        homeTab = findViewById(R.id.home_tab);
        chatsTab = findViewById(R.id.chats_tab);
        homeTab.setOnClickListener(v -> showChats(false));
        chatsTab.setOnClickListener(v -> showChats(true));
        // After a recreation the fragment manager restores the chat fragment under its tag, so its
        // presence decides which tab comes back selected.
        showChats(getSupportFragmentManager().findFragmentByTag(CHATS_TAG) != null);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From API 33 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED keeps other
        // apps from sending to this receiver, while system broadcasts such as this one still
        // arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(networkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(networkReceiver, filter);
        }

        loadCategories();
        loadBanners();

        RateKit.trackUse(this);
        RateKit.showReviewIfDue(this, this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    /** The chats tab adds ChatListFragment (which titles the screen), the home tab removes it. */
    private void showChats(boolean chats) {
        homeTab.setSelected(!chats);
        chatsTab.setSelected(chats);
        homeContent.setVisibility(chats ? View.GONE : View.VISIBLE);
        FragmentManager manager = getSupportFragmentManager();
        Fragment chatList = manager.findFragmentByTag(CHATS_TAG);
        // Adds the chat fragment only if it is not already there, so tapping the chats tab twice
        // does not stack two copies.
        if (chats && chatList == null) {
            manager.beginTransaction().add(R.id.home_container, ChatListFragment.newInstance(), CHATS_TAG).commit();
        } else if (!chats) {
            if (chatList != null) {
                manager.beginTransaction().remove(chatList).commit();
            }
            // Puts back the app title, which the chat list may have changed.
            setTitle(R.string.app_name);
        }
    }

    private void loadCategories() {
        ApiClient.getInstance().getCategories(CountryManager.getInstance().getCountryCode(), new ApiCallback<List<Category>>() {
            @Override
            public void onSuccess(List<Category> categories) {
                // Replaces the cached list for every reader of CategoryCache, then makes the pager
                // recount its pages through getCount above.
                CategoryCache.getInstance().categories = categories;
                categoryPager.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                handleError(error);
            }
        });
    }

    private void loadBanners() {
        ApiClient.getInstance().getBanners(CountryManager.getInstance().getCountryCode(), new ApiCallback<List<Banner>>() {
            @Override
            public void onSuccess(List<Banner> result) {
                // Cleared first so the list always matches the latest answer.
                banners.clear();
                banners.addAll(result);
                bannerPager.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                handleError(error);
            }
        });
    }

    /**
     * Shared base for both pagers: BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible
     * page, and the state adapter may destroy off-screen pages' fragments and keep only their
     * saved state.
     */
    private abstract class Pages extends FragmentStatePagerAdapter {
        Pages() {
            super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }
    }
}
