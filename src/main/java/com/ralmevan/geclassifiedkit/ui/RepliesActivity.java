/*
 * Shows the current user's replies in a list that refreshes on swipe and loads more as the user
 * scrolls down; tapping a row opens the topic of that reply. loadReplies and the scroll listener
 * both fetch through ApiClient.getMyRepliesWithTopic into the shared replies list, which
 * RepliesAdapter reads for rows and stable ids. loadReplies replaces the list with the first 10
 * entries, while the scroll listener appends 20 more starting at the current size, using
 * canLoadMore to keep just one page request pending.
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
import com.ralmevan.geappkit.community.model.Reply;
import com.ralmevan.geappkit.forum.ui.holder.ReplyViewHolder;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.ResourceIds;
import com.ralmevan.geclassifiedkit.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class RepliesActivity extends ErrorHandlingActivity {

  public static Intent createIntent(Context context) {
    return new Intent(context, RepliesActivity.class);
  }

  RecyclerView recyclerView;
  /**
   * Doubles as an in-flight flag: cleared before a page request and set back in both of its
   * callbacks, so a failed page can be retried by scrolling again.
   */
  boolean canLoadMore = true;
  ArrayList<Reply> replies = new ArrayList<Reply>();
  private LinearLayoutManager layoutManager;
  private SwipeRefreshLayout refreshLayout;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ResourceIds.Layout.activity_replies);

    ActionBar actionBar = getDelegate().getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    recyclerView = (RecyclerView) findViewById(ResourceIds.Id.recycler_view);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    ListSetup.setup(this, recyclerView);

    RepliesAdapter adapter = new RepliesAdapter();
    // Stable ids come from each reply id in getItemId, letting the list keep rows matched across
    // notifyDataSetChanged.
    adapter.setHasStableIds(true);
    recyclerView.setAdapter(adapter);

    refreshLayout = (SwipeRefreshLayout) findViewById(ResourceIds.Id.swipe_refresh_layout);
    refreshLayout.setColorSchemeResources(
        ResourceIds.IntegerRes.refresh_color,
        ResourceIds.IntegerRes.refresh_color,
        ResourceIds.IntegerRes.refresh_color);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadReplies();
      }
    });

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView view, int dx, int dy) {
        // Only downward scrolls can trigger paging; upward scrolls and layout passes with dy of 0
        // are ignored.
        if (dy > 0) {
          int visibleItemCount = layoutManager.getChildCount();
          int totalItemCount = layoutManager.getItemCount();
          int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

          if (canLoadMore) {
            // True when the last item is on screen: with the first visible at position 5, 6 rows
            // visible and 11 items, 5 + 6 >= 11 triggers a load.
            if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
              // End of list
              canLoadMore = false;

              // The offset is the count already held, so after the first page of 10 this asks for
              // items 10 to 29.
              ApiClient.getInstance().getMyRepliesWithTopic(replies.size(), 20, new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                  List<Reply> list = (List<Reply>) response;
                  replies.addAll(list);

                  canLoadMore = true;

                  recyclerView.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onFailure(ApiError error) {
                  error.log();

                  canLoadMore = true;

                  handleError(error);
                }
              });
            }
          }
        }
      }
    });

    // Shows the spinner before the first load, since setRefreshing doesn't invoke the refresh
    // listener; loadReplies clears it when the response arrives.
    refreshLayout.setRefreshing(true);
    loadReplies();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Returning true with nothing inflated shows an empty options menu; the up button in the action
   * bar is still handled in onOptionsItemSelected.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void loadReplies() {
    // Always restarts from offset 0 with 10 items; the swipe listener and onCreate both come here.
    ApiClient.getInstance().getMyRepliesWithTopic(0, 10, new ApiCallback() {
      @Override
      public void onSuccess(Object response) {
        List<Reply> list = (List<Reply>) response;
        // Clearing first makes a refresh replace the list, dropping pages appended by scrolling.
        replies.clear();
        replies.addAll(list);

        recyclerView.getAdapter().notifyDataSetChanged();

        // Checked because the same callback serves both the initial spinner and a user swipe.
        if (refreshLayout.isRefreshing()) {
          refreshLayout.setRefreshing(false);
        }
      }

      @Override
      public void onFailure(ApiError error) {
        error.log();

        if (refreshLayout.isRefreshing()) {
          refreshLayout.setRefreshing(false);
        }

        handleError(error);
      }
    });
  }

  final class RepliesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(RepliesActivity.this);
      return new ReplyViewHolder(inflater, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      final Reply reply = replies.get(position);
      ReplyViewHolder viewHolder = (ReplyViewHolder) holder;
      viewHolder.bind(reply);
      // The listener is set on every bind, so a recycled row always opens the topic of the reply
      // it currently shows.
      viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = TopicActivity.newIntent(RepliesActivity.this, reply.topic);
          startActivity(intent);
        }
      });
    }

    @Override
    public int getItemCount() {
      return replies.size();
    }

    @Override
    public long getItemId(int position) {
      final Reply reply = replies.get(position);
      return reply.id;
    }
  }
}
