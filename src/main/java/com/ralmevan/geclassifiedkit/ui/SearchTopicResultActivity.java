/*
 * Topic search results screen. It reads the query from the start intent, shows topics returned
 * through ApiClient.searchTopics and reloads them on pull-to-refresh. The first request starts in
 * onCreate with the refresh spinner already showing. Scrolling down to the last row requests more,
 * passing the current result count where the first request passes startOffset. Both
 * ResultsCallback and LoadMoreCallback receive this activity, whose results list backs the
 * adapter, and canLoadMore is cleared whenever a load-more request goes out.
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

import co.ralmevan.myassistant.R;

import java.util.ArrayList;

import androidx.appcompat.app.ActionBar;

import com.ralmevan.geappkit.community.model.CommunityUser;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geappkit.community.ui.holder.TopicViewHolder;
import com.ralmevan.geappkit.ui.BaseActivity;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.api.ApiClient;

/**
 * Lists topic search results for the query passed under "co.ralmevan.assistant.query". It
 * supports pull-to-refresh and loads more pages while scrolling down.
 */
public class SearchTopicResultActivity extends BaseActivity {

    /**
     * Passed where load-more passes results.size(), so the first load and every refresh start from
     * the beginning.
     */
    public static final int startOffset = 0;
    public String query = null;
    public RecyclerView recyclerView = null;
    /**
     * Backing list for the adapter; row ids come from these topics' ids.
     */
    public final ArrayList<Topic> results = new ArrayList<Topic>();
    public SwipeRefreshLayout swipeRefresh;
    public LinearLayoutManager layoutManager;
    /**
     * Cleared before each load-more request so that further scrolling sends no duplicate requests.
     */
    public boolean canLoadMore = true;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_topic_result);

        final Intent startIntent = getIntent();
        // Null when the intent carries no such extra; the value is passed to every searchTopics
        // call as it is.
        query = startIntent.getStringExtra("co.ralmevan.assistant.query");

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.search_topic_result_recycler_view);

        // Also kept in a local variable so the scroll listener below can capture it.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.layoutManager = layoutManager;
        recyclerView.setLayoutManager(layoutManager);

        ListSetup.setup(this, recyclerView);

        final SearchResultAdapter adapter = new SearchResultAdapter();
        // Stable ids keep row identity across data changes; this relies on getItemId returning a
        // distinct id for each topic.
        adapter.setHasStableIds(true);

        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorPrimary,
                R.color.colorPrimary);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                final ApiClient apiClient = ApiClient.getInstance();
                // A refresh repeats the first request from startOffset rather than from the
                // current count.
                apiClient.searchTopics(0, startOffset, 10, new ResultsCallback(SearchTopicResultActivity.this), query);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                // Only downward scrolls can reach the end, so upward scrolls skip the check.
                if (dy > 0) {
                    final int visibleItemCount = layoutManager.getChildCount();
                    final int totalItemCount = layoutManager.getItemCount();
                    final int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    if (canLoadMore) {
                        // The end is reached when the visible rows meet the total. With 5 rows
                        // visible starting at position 15 out of 20, 5 + 15 >= 20 triggers a load.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            canLoadMore = false;
                            final ApiClient apiClient = ApiClient.getInstance();
                            // results.size() is the starting point so the next batch follows the
                            // rows already loaded; this call passes 20 where the first and refresh
                            // calls pass 10.
                            apiClient.searchTopics(0, results.size(), 20, new LoadMoreCallback(SearchTopicResultActivity.this), query);
                        }
                    }
                }
            }
        });

        // The spinner is turned on by hand because the first load does not come from a swipe.
        swipeRefresh.setRefreshing(true);

        final ApiClient apiClient = ApiClient.getInstance();
        apiClient.searchTopics(0, startOffset, 10, new ResultsCallback(this), query);
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public final class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public final int getItemCount() {
            return results.size();
        }

        @Override
        public final long getItemId(final int position) {
            return results.get(position).getId();
        }


        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final Topic topic = results.get(position);
            final TopicViewHolder vh = (TopicViewHolder) holder;

            vh.bind(topic);

            // The user and topic are captured on each bind, so after recycling every listener
            // still opens screens for the topic now at this position.
            final CommunityUser user = topic.getUser();
            vh.userView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    final Intent intent = CommunityUserActivity.newIntent(SearchTopicResultActivity.this, user);
                    startActivity(intent);
                }
            });

            vh.nodeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    final Intent intent = NodeActivity.newIntent(SearchTopicResultActivity.this, topic.getNode());
                    startActivity(intent);
                }
            });

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    final Intent intent = TopicActivity.newIntent(SearchTopicResultActivity.this, topic);
                    startActivity(intent);
                }
            });
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final Context context = SearchTopicResultActivity.this;
            final LayoutInflater inflater = LayoutInflater.from(context);

            return new TopicViewHolder(inflater, parent);
        }
    }
}
