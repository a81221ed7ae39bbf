/*
 * Pages through a user's following or follower list from the server into a RecyclerView. On every
 * load, the Intent's user id and following flag choose between getFollowing and getFollowers.
 * load's offset decides whether the page replaces the list (offset 0, on opening or a pull) or is
 * appended (offset equal to the current size, on scrolling). The scroll listener and the load
 * callbacks share canLoadMore, so only one scroll-started request is out at a time.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.UserItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The users a user follows, or that user's followers: the first 10 on opening and on a pull, 20 more each time the
 * list is scrolled to its end. A row opens that user's profile.
 */
public class FollowshipActivity extends ErrorHandlingActivity {
    private static final String EXTRA_USER_ID = "co.ralmevan.assistant.user_id";
    private static final String EXTRA_FOLLOWING = "co.ralmevan.assistant.following";

    /** following: the users userId follows; otherwise userId's followers. */
    public static Intent createIntent(Context context, int userId, boolean following) {
        return new Intent(context, FollowshipActivity.class).putExtra(EXTRA_USER_ID, userId).putExtra(EXTRA_FOLLOWING, following);
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    /**
     * A scroll that starts a page clears this, and that page's success or failure sets it again; a
     * pull-to-refresh does not touch it.
     */
    boolean canLoadMore = true;
    /**
     * Read by UserAdapter; written only in load's success callback.
     */
    final List<UserItem> users = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle(getIntent().getBooleanExtra(EXTRA_FOLLOWING, false) ? R.string.followship_following : R.string.followship_followers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ListSetup.setup(this, recyclerView);
        recyclerView.setAdapter(new UserAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // dy > 0 ignores upward scrolls; the sum reaches the count when the last item is
                // on screen, e.g. 8 visible rows starting at position 12 of 20 items gives 8 + 12
                // >= 20.
                if (dy > 0 && canLoadMore
                        && layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount()) {
                    canLoadMore = false;
                    // The offset is the number of users already held, so with 10 loaded the next
                    // request asks for items 10 to 29.
                    load(users.size(), 20);
                }
            }
        });
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(() -> load(0, 10));
        swipeRefreshLayout.setRefreshing(true);
        // The first page loads with the refresh spinner already showing; its callback hides the
        // spinner again.
        load(0, 10);
    }

    private void load(final int offset, int limit) {
        ApiCallback<List<UserItem>> callback = new ApiCallback<List<UserItem>>() {
            @Override
            public void onSuccess(List<UserItem> page) {
                // Offset 0 means a fresh first page, so the old rows are dropped; any other offset
                // appends after them.
                if (offset == 0) {
                    users.clear();
                }
                users.addAll(page);
                canLoadMore = true;
                swipeRefreshLayout.setRefreshing(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onFailure(ApiError error) {
                // Re-enabled on failure too, so a further scroll to the end retries the same
                // offset.
                canLoadMore = true;
                swipeRefreshLayout.setRefreshing(false);
                handleError(error);
            }
        };
        // A missing id extra reads as 0 and is sent as is.
        int userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        if (getIntent().getBooleanExtra(EXTRA_FOLLOWING, false)) {
            ApiClient.getInstance().getFollowing(userId, offset, limit, callback);
        } else {
            ApiClient.getInstance().getFollowers(userId, offset, limit, callback);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    static final class UserRowViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView nameView;

        UserRowViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.user_item, parent, false));
            avatarView = itemView.findViewById(R.id.user_avatar);
            nameView = itemView.findViewById(R.id.user_name);
        }
    }

    final class UserAdapter extends RecyclerView.Adapter<UserRowViewHolder> {
        @Override
        public UserRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserRowViewHolder(LayoutInflater.from(FollowshipActivity.this), parent);
        }

        @Override
        public void onBindViewHolder(UserRowViewHolder holder, int position) {
            final UserItem user = users.get(position);
            String name = user.getProfileName();
            // Falls back to the username when the profile name is null or empty.
            holder.nameView.setText(TextUtils.isEmpty(name) ? user.username : name);
            // Both the avatar object and its URL may be absent; either way the default avatar is
            // set directly, which also replaces an image left from a recycled row.
            if (user.avatar != null && !TextUtils.isEmpty(user.avatar.url)) {
                Picasso.get().load(user.avatar.url).placeholder(R.drawable.default_avatar).into(holder.avatarView);
            } else {
                holder.avatarView.setImageResource(R.drawable.default_avatar);
            }
            // The listener captures this row's UserItem and opens that user's profile.
            holder.itemView.setOnClickListener(view -> startActivity(UserActivity.newIntent(FollowshipActivity.this, user)));
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }
}
