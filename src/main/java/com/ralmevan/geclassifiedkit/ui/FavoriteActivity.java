/*
 * Lists the classifieds returned by the API client's favorites call, with pull-to-refresh and
 * loading more as the user scrolls. The items list is the shared state: loadItems replaces it with
 * the first 10 results, the scroll listener appends pages of 20 starting at its current size, and
 * the adapter reads it by position. The canLoadMore flag lets only one scroll-triggered page
 * request run at a time. Tapping a row opens the classified, and tapping its user area opens that
 * user.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.ralmevan.geclassifiedkit.model.UserProfile;
import com.ralmevan.geclassifiedkit.ui.view.ClassifiedViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FavoriteActivity extends ErrorHandlingActivity {

    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;

    /**
     * Gate for scroll paging. It is cleared when a page request starts and set again on success or
     * error, so scroll events that arrive while a request is pending send no second request.
     */
    boolean canLoadMore = true;

    /**
     * Backing data for the adapter, where a row's position is its index in this list. Every change
     * to it is followed by notifyDataSetChanged.
     */
    ArrayList<ClassifiedItem> items = new ArrayList<>();

    public static Intent createIntent(Context context) {
        return new Intent(context, FavoriteActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p2c_activity_favorite_classifieds);

        // action bar of this activity, may be missing
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.favorite_classifieds_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ListSetup.setup(this, recyclerView);
        FavoriteAdapter adapter = new FavoriteAdapter();
        // Stable ids come from getItemId, which returns each item's id. These should be distinct
        // so RecyclerView can match rows to views after the whole data set is reported changed.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);


        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
        // A pull gesture reloads from the start and drops any pages that scrolling appended.
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override public void onRefresh() {
                        loadItems();
                    }
                });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll can reach the end of the list, so upward and purely
                // horizontal moves are ignored.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    if (!canLoadMore) {
                        return;
                    }
                    // This is true once the last row is on screen. For example, with 10 items, 4
                    // visible rows and the first visible row at position 6, 6 + 4 = 10 is not
                    // below 10, so a page is requested.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        canLoadMore = false;

                        // The offset is the number of rows already held, so with 10 loaded the
                        // request starts at offset 10. Inside this callback, recyclerView is the
                        // listener's parameter, which is the same view as the field.
                        ApiClient.getInstance().getFavoriteClassifieds(items.size(), 20, new ApiCallback() {
                            @Override public void onSuccess(Object result) {
                                List list = (List) result;
                                items.addAll(list);
                                // An empty page leaves items unchanged but re-opens the gate, so
                                // the next downward scroll at the end asks again.
                                canLoadMore = true;
                                // redraw the list with the appended items
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }

                            @Override public void onError(ApiError apiError) {
                                apiError.log();
                                // The gate is re-opened on failure as well, so a later scroll can
                                // retry the same offset.
                                canLoadMore = true;
                                handleError(apiError);
                            }
                        });
                    }
                }
            }
        });

        // The spinner is turned on by hand because no pull gesture started this first load.
        // loadItems turns it off on either outcome.
        refreshLayout.setRefreshing(true);
        loadItems();
    }

    /**
     * Returns true so the options menu is shown, but adds no items to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the up arrow enabled in onCreate, and finishing returns to the screen that
        // started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Has a single view type, so every holder is a ClassifiedViewHolder and the cast in
     * onBindViewHolder holds.
     */
    final class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private FavoriteAdapter() {

        }

        @Override public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(FavoriteActivity.this);
            return new ClassifiedViewHolder(layoutInflater, parent);
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ClassifiedItem item = items.get(position);
            ClassifiedViewHolder classifiedVH = (ClassifiedViewHolder) holder;
            classifiedVH.bind(item);

            final UserProfile user = item.user;
            // Listeners are set again on each bind because holders are recycled. This replaces the
            // previous row's listener, so a click opens the item captured here.
            classifiedVH.userView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = UserActivity.newIntent(FavoriteActivity.this, user);
                    startActivity(intent);
                }
            });

            classifiedVH.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = ClassifiedActivity.createIntent(FavoriteActivity.this, item);
                    startActivity(intent);
                }
            });
        }

        @Override public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Requests 10 favorites from offset 0 and, on success, replaces the list instead of appending
     * to it, so rows from earlier pages are dropped. Either outcome stops the spinner, and errors
     * are logged and then passed to the inherited handleError.
     */
    private void loadItems() {
        ApiClient.getInstance().getFavoriteClassifieds(0, 10, new ApiCallback() {
            @Override public void onSuccess(Object result) {
                List list = (List) result;
                items.clear();
                items.addAll(list);
                // redraw the list with the reloaded items
                recyclerView.getAdapter().notifyDataSetChanged();

                // stop the refresh indicator if it is still showing
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override public void onError(ApiError apiError) {
                apiError.log();
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                handleError(apiError);
            }
        });
    }

}
