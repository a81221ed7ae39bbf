/*
 * Displays forum sections and their nodes in a RecyclerView by flattening the sections into one
 * NodeRow list that the inner adapter reads by position. onCreate sets up the list, then either
 * fetches sections over HTTP or reuses the ones already in SectionCache. Both paths end in
 * buildItems, which refills the shared nodes list. The adapter picks a header view or a two-node
 * row view depending on whether a row has a section, and binds click listeners that open
 * NodeActivity for the tapped node. Because the adapter reads nodes directly, the list has to be
 * rebuilt before the adapter is notified.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.node.item.NodeRow;
import com.ralmevan.geappkit.node.model.Section;
import com.ralmevan.geappkit.node.view.holder.NodeViewHolder;
import com.ralmevan.geappkit.node.view.holder.SectionViewHolder;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.ResourceIds;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.SectionCache;
import com.ralmevan.geclassifiedkit.manager.CountryManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Shows each forum section as a header row followed by rows of up to two nodes. Tapping a node
 * opens NodeActivity for it.
 */
public class NodesActivity extends ErrorHandlingActivity {

    /**
     * Flat list the adapter reads. Each entry is either a section header (section set, both nodes
     * null) or a node row (section null, firstNode set, secondNode optional).
     */
    private ArrayList<NodeRow> nodes = new ArrayList<>();

    RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.Layout.activity_nodes);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(ResourceIds.Id.nodes_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ListSetup.setup(this, recyclerView);
        NodeAdapter adapter = new NodeAdapter();
        // Stable ids come from getItemId, which keeps section ids and node ids from colliding.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // Sections are fetched once and kept in SectionCache, so later openings build from
        // memory. A failed request leaves the cache null, so the next opening tries again.
        if (SectionCache.getInstance().sections == null) {
            ApiClient apiClient = ApiClient.getInstance();
            ApiCallback callback = new ApiCallback() {
                @Override
                public final void onSuccess(Object response) {
                    List<Section> sections = (List<Section>)response;
                    SectionCache.getInstance().sections = sections;

                    buildItems();
                    // buildItems has already refilled nodes by this point, so the full rebuild
                    // that notifyDataSetChanged triggers reads the finished list.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }

                @Override
                public final void onFailure(ApiError error) {
                    error.log();
                    handleError(error);
                }
            };

            // The endpoint is built on the base URL of the current country from CountryManager, so
            // the sections fetched depend on that setting.
            HttpUrl.Builder httpBuilder = HttpUrl.get(CountryManager.getInstance().getBaseUrl() + "/api/v2/sections/").newBuilder();
            Request request = new Request.Builder().url(httpBuilder.build()).build();
            Call call = apiClient.client.newCall(request);
            // enqueue sends the request off the calling thread. SectionListCallback gets both the
            // client and callback, and onSuccess above casts its result to a List of Section.
            call.enqueue(new ApiClient.SectionListCallback(apiClient, callback));
        } else {
            // No notify is needed here: the adapter was attached earlier in this same onCreate, so
            // its first layout pass already reads the filled list.
            buildItems();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow just closes this screen; any other item goes to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    final class NodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private NodeAdapter() {}

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(NodesActivity.this);
            RecyclerView.ViewHolder holder;
            // View type 0 is a section header and anything else is a node row, matching the values
            // getItemViewType returns.
            if (viewType == 0) {
                holder = new SectionViewHolder(inflater, parent);
            } else {
                holder = new NodeViewHolder(inflater, parent);
            }

            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            int type = getItemViewType(position);
            if (type == 0) {
                NodeRow row = nodes.get(position);
                SectionViewHolder holder = (SectionViewHolder)viewHolder;
                Section section = row.section;
                holder.titleView.setText(section.title);
            } else if (type == 1) {
                final NodeRow row = nodes.get(position);
                NodeViewHolder holder = (NodeViewHolder)viewHolder;
                holder.firstNameView.setText(row.firstNode.name);
                // Holders are recycled, so both branches set the second slot's visibility
                // explicitly rather than relying on a previous bind. INVISIBLE keeps the slot's
                // space in the layout.
                if (row.secondNode != null) {
                    holder.secondNameView.setText(row.secondNode.name);
                    holder.secondLayout.setVisibility(View.VISIBLE);
                    holder.secondNameView.setVisibility(View.VISIBLE);
                } else {
                    holder.secondLayout.setVisibility(View.INVISIBLE);
                    holder.secondNameView.setVisibility(View.INVISIBLE);
                }

                holder.firstLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        Intent intent = NodeActivity.createIntent(NodesActivity.this, row.firstNode);
                        startActivity(intent);
                    }
                });

                if (row.secondNode != null) {
                    holder.secondLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Intent intent = NodeActivity.createIntent(NodesActivity.this, row.secondNode);
                            startActivity(intent);
                        }
                    });
                }
            }
        }

        @Override
        public final int getItemViewType(int position) {
            NodeRow row = nodes.get(position);
            if (row.section != null) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public final int getItemCount() {
            return nodes.size();
        }

        @Override
        public final long getItemId(int position) {
            // A node row takes the id of its first node. For example, section 3 maps to -3, while
            // a row starting with node 3 maps to 3.
            NodeRow row = nodes.get(position);
            // Section ids are negated so they stay apart from node ids.
            return row.section != null ? -row.section.id : row.firstNode.id;
        }
    }

    /**
     * Rebuilds nodes from the cached sections. Callers must run it only once sections is
     * non-null, since the loop does not check.
     */
    final void buildItems() {
        List<Section> sections = SectionCache.getInstance().sections;
        // Clearing first lets this run again without duplicating rows.
        nodes.clear();

        // Each section header is followed by rows holding up to two nodes each.
        for (Section section : sections) {
            NodeRow row = new NodeRow();
            row.section = section;
            row.firstNode = null;
            row.secondNode = null;
            nodes.add(row);

            // Even indexes open a new row and odd ones fill the second slot of the row just added.
            // For example, nodes A, B, C give header, [A, B], [C, null].
            for (int index = 0; index < section.nodes.size(); ++index) {
                if (index % 2 == 0) {
                    row = new NodeRow();
                    row.section = null;
                    row.firstNode = section.nodes.get(index);
                    row.secondNode = null;
                    nodes.add(row);
                } else {
                    // At an odd index the last entry is the row opened at the previous even index
                    // of this same section, because the header is added before index 0.
                    row = nodes.get(nodes.size() - 1);
                    row.secondNode = section.nodes.get(index);
                }
            }
        }
    }
}
