/*
 * Shows the current user's topics as a list that can be pulled to refresh and grows as it is
 * scrolled. loadTopics fetches the first 10 topics and replaces the shared topics list. The scroll
 * listener asks for 20 more at offset topics.size() and appends them. canLoadMore keeps at most
 * one next-page request in flight. The inner adapter reads the same topics list by position and
 * opens the user, node or topic screen on taps. Failures from either request go to the inherited
 * handleError.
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

public class TopicsActivity extends ErrorHandlingActivity {

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, TopicsActivity.class);
        return intent;
    }

    private SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Cleared when a next-page request is sent and set back on its success or failure. loadTopics
     * does not look at it.
     */
    boolean canLoadMore = true;

    /**
     * Single backing list for the adapter. Both request callbacks change it and then notify the
     * adapter.
     */
    ArrayList<Topic> topics = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topics);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.recyclerView = findViewById(R.id.recycler_view);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        ListSetup.setup(this, this.recyclerView);

        TopicsAdapter adapter = new TopicsAdapter();
        // Stable ids come from getItemId below, so they rely on topic ids being distinct within
        // the list.
        adapter.setHasStableIds(true);
        this.recyclerView.setAdapter(adapter);

        this.swipeRefresh = findViewById(R.id.swipe_layout);
        this.swipeRefresh.setColorSchemeResources(R.color.colorAccent,
                R.color.colorAccent, R.color.colorAccent);

        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTopics();
            }
        });

        // Loads the next page once the list is scrolled down to its end.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolling can trigger paging.
                if (dy > 0) {
                    int visibleCount = layoutManager.getChildCount();
                    int totalCount = layoutManager.getItemCount();
                    int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
                    // Example: 5 visible rows starting at index 5 with 10 items gives 5 + 5 >= 10,
                    // so the next page is requested.
                    if (canLoadMore && (visibleCount + firstVisibleIndex >= totalCount)) {
                        canLoadMore = false;
                        // Captured before the call so the response can be checked against the list
                        // size it was asked for.
                        final int offset = topics.size();
                        ApiClient.getInstance().getMyTopics(offset, 20, new ApiCallback() {
                            @Override
                            public void onSuccess(Object response) {
                                List<Topic> page = (List<Topic>) response;
                                // A page asked for before a refresh replaced the list no longer
                                // follows it and is dropped.
                                if (offset == topics.size()) {
                                    topics.addAll(page);
                                }
                                // Set back even for a dropped or empty page, so a later scroll to
                                // the end asks again at the current size.
                                canLoadMore = true;
                                TopicsActivity.this.recyclerView.getAdapter().notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(ApiError error) {
                                canLoadMore = true;
                                handleError(error);
                            }
                        });
                    }
                }
            }
        });

        // Showing the spinner this way does not fire onRefresh, so the first load is started
        // directly.
        swipeRefresh.setRefreshing(true);
        loadTopics();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated. Only the action bar's home item is handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow just closes this screen.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadTopics() {
        // The first page is 10 topics, while later pages are 20. Example: if paging had reached 30
        // topics and a refresh sets the size to 10, a page asked for at offset 30 is dropped when
        // it arrives.
        ApiClient.getInstance().getMyTopics(0, 10, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                List<Topic> page = (List<Topic>) response;
                topics.clear();
                topics.addAll(page);
                recyclerView.getAdapter().notifyDataSetChanged();
                // Also covers a load that did not start from a pull, when the spinner may already
                // be off.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(ApiError error) {
                // The spinner is stopped before the error is shown. The existing topics stay in
                // place.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                handleError(error);
            }
        });
    }

    final class TopicsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(TopicsActivity.this);

            TopicViewHolder holder = new TopicViewHolder(inflater, parent);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
            // Position indexes the shared topics list directly, matching getItemCount.
            Topic topic = topics.get(position);
            TopicViewHolder holder = (TopicViewHolder) genericHolder;
            holder.bind(topic);

            // Listeners are set again on each bind, so a recycled holder always opens the topic it
            // now shows.
            final CommunityUser user = topic.user;
            holder.userView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = CommunityUserActivity.newIntent(TopicsActivity.this, user);
                    startActivity(intent);
                }
            });

            holder.nodeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = NodeActivity.newIntent(TopicsActivity.this, topic.nodeId);
                    startActivity(intent);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = TopicActivity.newIntent(TopicsActivity.this, topic);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return topics.size();
        }

        @Override
        public long getItemId(int position) {
            // The topic's id becomes the stable item id.
            return topics.get(position).id;
        }
    }
}
