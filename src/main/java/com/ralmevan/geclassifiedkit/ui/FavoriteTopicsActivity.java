/*
 * Lists the community topics returned by the API client's favorite-topics call, with
 * pull-to-refresh and loading more as the user scrolls. All paths share the items list: loadItems
 * swaps in the first 10 topics, the scroll listener appends batches of 20 taken from the current
 * list size, and the adapter binds rows by index. The canLoadMore flag keeps scroll paging to one
 * request in flight. Each row links to the topic, its author and its node.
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
import com.ralmevan.geappkit.community.model.CommunityUser;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geappkit.community.ui.holder.TopicViewHolder;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class FavoriteTopicsActivity extends ErrorHandlingActivity {

    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;

    /**
     * Cleared before a scroll-triggered request and restored in both callbacks, so repeated scroll
     * events near the end trigger one request rather than many.
     */
    boolean canLoadMore = true;

    /**
     * Rows are bound by index into this list, so every change to it is followed by
     * notifyDataSetChanged.
     */
    ArrayList<Topic> items = new ArrayList<>();

    public static Intent createIntent(Context context) {
        return new Intent(context, FavoriteTopicsActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p2c_activity_favorite_topics);

        // action bar of this activity, may be missing
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.favorite_topics_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ListSetup.setup(this, recyclerView);
        FavoriteTopicsAdapter adapter = new FavoriteTopicsAdapter();
        // Stable ids require getItemId to give each topic a distinct value, and it uses the
        // topic's id for this.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);


        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    // Refreshing restarts at offset 0 and discards pages appended by scrolling.
                    @Override public void onRefresh() {
                        loadItems();
                    }
                });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A positive dy means the content moved up, which is the only direction that can
                // reach the last row.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    if (!canLoadMore) {
                        return;
                    }
                    // Fires when the last row is visible. For example, with 30 topics, 5 rows on
                    // screen and the first at position 25, 25 + 5 = 30 reaches the total, so the
                    // next batch is fetched.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        canLoadMore = false;

                        // Uses items.size() as the offset, so with 30 topics held the request
                        // starts at 30. The recyclerView used in this callback is the scroll
                        // listener's parameter, which is the view this listener is attached to.
                        ApiClient.getInstance().getFavoriteTopics(items.size(), 20, new ApiCallback() {
                            @Override public void onSuccess(Object result) {
                                List list = (List) result;
                                items.addAll(list);
                                // If the batch is empty, nothing is added and the gate reopens, so
                                // scrolling at the end again asks the server once more.
                                canLoadMore = true;
                                // redraw the list with the appended items
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }

                            @Override public void onError(ApiError apiError) {
                                apiError.log();
                                // Reopening on error lets a later scroll retry from the same
                                // offset.
                                canLoadMore = true;
                                handleError(apiError);
                            }
                        });
                    }
                }
            }
        });

        // The spinner is shown by hand for the first load because no pull started it. loadItems
        // hides it whether the call succeeds or fails.
        refreshLayout.setRefreshing(true);
        loadItems();
    }

    /**
     * Only delegates to the superclass and adds no teardown of its own.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true, so a menu is displayed even though nothing is added to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // This id belongs to the up arrow enabled in onCreate, and finishing pops back to the
        // calling screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Every holder it creates is a TopicViewHolder, because viewType is ignored. That makes the
     * cast during binding hold.
     */
    final class FavoriteTopicsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private FavoriteTopicsAdapter() {

        }

        @Override public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(FavoriteTopicsActivity.this);
            return new TopicViewHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Topic item = items.get(position);
            TopicViewHolder topicVH = (TopicViewHolder) holder;
            topicVH.bind(item);

            // The author is captured here so the click opens the user who was bound, even after
            // the holder is reused.
            final CommunityUser author = item.user;
            // Listeners are replaced on every bind because recycled holders would otherwise keep
            // the click targets of an earlier topic.
            topicVH.userView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = CommunityUserActivity.createIntent(FavoriteTopicsActivity.this, author);
                    startActivity(intent);
                }
            });

            topicVH.nodeView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The node screen receives only the topic's nodeId, not the whole topic.
                    Intent intent = NodeActivity.createIntent(FavoriteTopicsActivity.this, item.nodeId);
                    startActivity(intent);
                }
            });

            topicVH.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = TopicActivity.newIntent(FavoriteTopicsActivity.this, item);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Fetches 10 topics from offset 0 and, on success, clears the list before adding them so the
     * result is a fresh first page. Both outcomes hide the spinner, and failures are logged and
     * then forwarded to the inherited handleError.
     */
    private void loadItems() {
        ApiClient.getInstance().getFavoriteTopics(0, 10, new ApiCallback() {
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
