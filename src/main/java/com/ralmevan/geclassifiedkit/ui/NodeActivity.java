/*
 * Lists a node's topics, fetched a page at a time by passing the node id from the Intent to
 * getTopics. load's offset picks replace (0, on opening or a pull through refresh) or append (the
 * current count, on scrolling to the end). The scroll listener and both callbacks share
 * canLoadMore, which keeps to one scroll-started request at a time. TopicAdapter reads the same
 * topics list and reports each topic's id as its stable item id.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geappkit.community.ui.holder.TopicViewHolder;
import com.ralmevan.geappkit.node.model.Node;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The topics of one forum node, latest first: the first 10 on opening and on a pull, 20 more each
 * time the list is scrolled to its end. A topic opens TopicActivity, its author CommunityUserActivity.
 */
public class NodeActivity extends ErrorHandlingActivity {
    private static final String EXTRA_NODE_ID = "co.ralmevan.assistant.node_id";
    private static final String EXTRA_NODE_NAME = "co.ralmevan.assistant.node_name";

    /**
     * The name travels with the id so the title can be set before any topic arrives.
     */
    public static Intent newIntent(Context context, Node node) {
        return newIntent(context, node.id).putExtra(EXTRA_NODE_NAME, node.name);
    }

    public static Intent newIntent(Context context, int nodeId) {
        return new Intent(context, NodeActivity.class).putExtra(EXTRA_NODE_ID, nodeId);
    }

    /**
     * createIntent and newIntent build the same Intent; both overloads end in newIntent(context,
     * int).
     */
    public static Intent createIntent(Context context, Node node) {
        return newIntent(context, node);
    }

    public static Intent createIntent(Context context, int nodeId) {
        return newIntent(context, nodeId);
    }

    /**
     * A missing extra reads as 0, and 0 is then sent to getTopics as the node id.
     */
    private int nodeId;
    private SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    boolean canLoadMore = true;
    final ArrayList<Topic> topics = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node);
        nodeId = getIntent().getIntExtra(EXTRA_NODE_ID, 0);
        // Opened by id alone, the screen takes its title from the node of the topics it gets.
        if (getIntent().hasExtra(EXTRA_NODE_NAME)) {
            setTitle(getIntent().getStringExtra(EXTRA_NODE_NAME));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ListSetup.setup(this, recyclerView);
        TopicAdapter adapter = new TopicAdapter();
        // Stable ids let the RecyclerView keep row views matched to topics across
        // notifyDataSetChanged; this relies on getItemId, the topic id, being unique within the
        // list.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // A pull always reloads from offset 0 with a page of 10.
        swipeRefreshLayout.setOnRefreshListener(this::refresh);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Fires when the last item is on screen while scrolling down; e.g. 6 visible rows
                // from position 14 of 20 items gives 6 + 14 >= 20.
                if (dy > 0 && canLoadMore
                        && layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount()) {
                    canLoadMore = false;
                    // The next page starts after the topics already held, so with 10 loaded it
                    // asks for 20 from offset 10.
                    load(topics.size(), 20);
                }
            }
        });

        swipeRefreshLayout.setRefreshing(true);
        refresh();
    }

    private void refresh() {
        load(0, 10);
    }

    private void load(final int offset, int limit) {
        ApiClient.getInstance().getTopics(nodeId, offset, limit, new ApiCallback<List<Topic>>() {
            @Override
            public void onSuccess(List<Topic> page) {
                // A first page replaces the list; later pages append.
                if (offset == 0) {
                    topics.clear();
                }
                topics.addAll(page);
                // Without a name in the Intent, the title comes from the first topic's node; an
                // empty page, or a first topic with no node, leaves the title unchanged.
                if (!getIntent().hasExtra(EXTRA_NODE_NAME) && !page.isEmpty() && page.get(0).node != null) {
                    setTitle(page.get(0).node.name);
                }
                canLoadMore = true;
                swipeRefreshLayout.setRefreshing(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onFailure(ApiError error) {
                // Reset on failure as well, so a later scroll retries the same offset.
                canLoadMore = true;
                swipeRefreshLayout.setRefreshing(false);
                handleError(error);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    final class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder> {
        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TopicViewHolder(LayoutInflater.from(NodeActivity.this), parent);
        }

        @Override
        public void onBindViewHolder(TopicViewHolder holder, int position) {
            final Topic topic = topics.get(position);
            holder.bind(topic);
            // The author view and the row have separate listeners, so a tap on the author opens
            // the profile rather than the topic.
            holder.userView.setOnClickListener(view -> startActivity(CommunityUserActivity.newIntent(NodeActivity.this, topic.user)));
            holder.itemView.setOnClickListener(view -> startActivity(TopicActivity.newIntent(NodeActivity.this, topic)));
        }

        @Override
        public int getItemCount() {
            return topics.size();
        }

        @Override
        public long getItemId(int position) {
            return topics.get(position).id;
        }
    }
}
