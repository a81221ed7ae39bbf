/*
 * Shows notifications in a paged RecyclerView and routes taps to other screens according to each
 * notification's type. onCreate loads the first page through loadNotifications, which also runs on
 * pull-to-refresh and replaces the whole list. A scroll listener appends further pages once the
 * user reaches the end. The notifications list and the canLoadMore flag are shared by these
 * callbacks and the adapter, which reads the list by position and adds one loading row after it. A
 * successful first-page load also copies the newest notification into a chat conversation entry
 * and resets the account's unread count.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.ralmevan.geappkit.ui.holder.LoadingViewHolder;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.webchatkit.cache.ChatCache;
import com.ralmevan.geappkit.webchatkit.store.ConversationCache;
import com.ralmevan.geappkit.webchatkit.database.ChatDatabase;
import com.ralmevan.geappkit.webchatkit.model.Conversation;
import com.ralmevan.geclassifiedkit.ResourceIds;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Notification;
import com.ralmevan.geclassifiedkit.model.NotificationType;
import com.ralmevan.geclassifiedkit.ui.view.NotificationViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged list of notifications with pull-to-refresh and a loading row at the end. Opening it resets
 * the unread state kept under chat user id 1000 and in AccountManager.
 */
public class NotificationActivity extends ErrorHandlingActivity {

    /**
     * Builds a plain intent with no extras, since the screen reads no input.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, NotificationActivity.class);
        return intent;
    }

    /**
     * Loaded notifications in display order. Positions 0 to size-1 are notification rows, and
     * position size is the loading footer.
     */
    ArrayList<Notification> notifications = new ArrayList<>();
    /**
     * Keeps a single next-page request in flight. It is cleared when a request starts and set
     * again when that request succeeds or fails.
     */
    boolean canLoadMore = true;

    RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.Layout.activity_notification);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView)findViewById(ResourceIds.Id.notification_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        ListSetup.setup(this, recyclerView);

        NotificationAdapter notificationAdapter = new NotificationAdapter();
        notificationAdapter.setHasStableIds(true);
        recyclerView.setAdapter(notificationAdapter);

        refreshLayout = (SwipeRefreshLayout)findViewById(ResourceIds.Id.swipe_refresh_layout);
        // The same color is passed three times, so the spinner does not cycle between colors.
        refreshLayout.setColorSchemeResources(
                ResourceIds.IntegerRes.refresh_tint,
                ResourceIds.IntegerRes.refresh_tint,
                ResourceIds.IntegerRes.refresh_tint
        );
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                loadNotifications();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can reach the end of the list, so upward scrolls skip the
                // check.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                    if (canLoadMore) {
                        // Fires once the visible rows reach the last adapter position. For
                        // example, with 10 notifications plus the footer (11 items), first visible
                        // position 6 and 5 rows visible, 6 + 5 = 11 >= 11 starts a load.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            canLoadMore = false;

                            ApiClient apiClient = ApiClient.getInstance();
                            // Captured now so the request starts right after the rows already
                            // held; for example, with 10 loaded it asks from offset 10. onSuccess
                            // compares the list size against it.
                            final int offset = notifications.size();
                            ApiCallback callback = new ApiCallback() {
                                @Override
                                public final void onSuccess(Object response) {
                                    List<Notification> items = (List<Notification>)response;
                                    // A page asked for before a refresh replaced the list no
                                    // longer follows it and is dropped.
                                    if (offset == notifications.size()) {
                                        notifications.addAll(items);
                                    }

                                    // Also set after a dropped or empty page, so reaching the end
                                    // again sends another request.
                                    canLoadMore = true;
                                    NotificationActivity.this.recyclerView.getAdapter().notifyDataSetChanged();
                                }

                                @Override
                                public final void onFailure(ApiError error) {
                                    error.log();
                                    canLoadMore = true;
                                    handleError(error);
                                }
                            };

                            // Later pages ask for 20 items, while loadNotifications asks for the
                            // first 10.
                            apiClient.getNotifications(offset, 20, callback);
                        }
                    }
                }
            }
        });

        // Shows the spinner for the initial load, because setRefreshing(true) does not call the
        // refresh listener, so loadNotifications is called directly.
        refreshLayout.setRefreshing(true);
        loadNotifications();

        // Uses the same chat user id, 1000, that loadNotifications writes its entry under.
        ChatCache.getInstance().resetUnread(1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes this screen; other items go to the superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches offset 0 with 10 items and replaces the whole list with them. It serves both the
     * initial load and pull-to-refresh.
     */
    private void loadNotifications() {
        ApiClient apiClient = ApiClient.getInstance();
        ApiCallback callback = new ApiCallback() {
            @Override
            public final void onSuccess(Object response) {
                List<Notification> items = (List<Notification>)response;
                // Clearing before adding discards any pages appended by scrolling. A page request
                // already in flight then finds the size no longer equal to its offset and drops
                // its result.
                notifications.clear();
                notifications.addAll(items);
                recyclerView.getAdapter().notifyDataSetChanged();
                // The spinner is on both for a swipe refresh and for the initial load, so it is
                // turned off here either way.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                // An empty result skips the chat update but still reaches the unread reset below.
                if (notifications.size() > 0) {
                    Notification item = notifications.get(0);
                    // Mirror the newest notification into its chat conversation entry.
                    ChatCache.getInstance();
                    String text = item.text;
                    // createdAt is converted into the timestamp form stored as lastMessageTime.
                    int updatedAt = DateUtil.toTimestamp(item.createdAt);
                    // The notification feed's conversation is looked up under chat user 1000.
                    Conversation cached = ConversationCache.getInstance().findItem(1000);
                    // An existing entry keeps its chatId and chatUserId and is written to both
                    // the database and ConversationCache. A new one goes through
                    // ChatCache.addChat with id 0 under chat user 1000. Both leave the
                    // unread count at 0.
                    if (cached != null) {
                        Conversation updated = new Conversation();
                        updated.chatId = cached.chatId;
                        updated.chatUserId = cached.chatUserId;
                        updated.lastMessage = text;
                        updated.unreadCount = 0;
                        updated.lastMessageTime = updatedAt;
                        ChatDatabase.getInstance().updateChat(updated);
                        ConversationCache.getInstance().updateItem(updated);
                    } else {
                        Conversation created = new Conversation();
                        created.chatId = 0;
                        created.chatUserId = 1000;
                        created.lastMessage = text;
                        created.unreadCount = 0;
                        created.lastMessageTime = updatedAt;
                        ChatCache.addChat(created);
                    }
                }

                // Runs after every successful load, including an empty one; a failed load leaves
                // the count unchanged.
                AccountManager.getInstance().resetUnreadCount();
            }

            @Override
            public final void onFailure(ApiError error) {
                error.log();
                // Stops the spinner on failure too, so it does not keep spinning after an error.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                handleError(error);
            }
        };

        apiClient.getNotifications(0, 10, callback);
    }

    final class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private NotificationAdapter() {}

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(NotificationActivity.this);
            RecyclerView.ViewHolder holder;
            // Type 0 is a notification row; any other type is the loading footer, as
            // getItemViewType decides.
            if (viewType == 0) {
                holder = new NotificationViewHolder(inflater, parent);
            } else {
                holder = new LoadingViewHolder(inflater, parent);
            }

            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            int type = getItemViewType(position);
            // The footer row needs no binding, so only type 0 is handled.
            if (type == 0) {
                final Notification notification = notifications.get(position);
                NotificationViewHolder holder = (NotificationViewHolder)viewHolder;
                holder.bind(notification);
                // Taps on the action view route by type. Links open through ACTION_VIEW, user and
                // review notifications open the notification's user, classified ones open the user
                // with the classified's userId, and categories open CategoryActivity. Each branch
                // does nothing when its field is null or empty, and other types do nothing.
                holder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (notification.type == NotificationType.NotificationTypeLink.mValue) {
                            if (!TextUtils.isEmpty(notification.url)) {
                                Uri uri = Uri.parse(notification.url);
                                uri = uri.buildUpon().build();
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        } else if (notification.type == NotificationType.NotificationTypeUser.mValue ||
                                   notification.type == NotificationType.NotificationTypeReview.mValue) {
                            if (notification.user != null) {
                                Intent intent = UserActivity.newIntent(NotificationActivity.this, notification.user);
                                startActivity(intent);
                            }
                        } else if (notification.type == NotificationType.NotificationTypeClassified.mValue) {
                            if (notification.classified != null) {
                                Intent intent = UserActivity.newIntent(NotificationActivity.this, notification.classified.userId);
                                startActivity(intent);
                            }
                        } else if (notification.type == NotificationType.NotificationTypeCategory.mValue) {
                            if (notification.category != null) {
                                Intent intent = CategoryActivity.createIntent(NotificationActivity.this, notification.category);
                                startActivity(intent);
                            }
                        }
                    }
                });

                // A tap on the row itself routes differently from the action view. A classified
                // opens ClassifiedActivity for the classified, and a review opens ReviewActivity
                // for the account held by AccountManager instead of notification.user.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (notification.type == NotificationType.NotificationTypeLink.mValue) {
                            if (!TextUtils.isEmpty(notification.url)) {
                                Uri uri = Uri.parse(notification.url);
                                uri = uri.buildUpon().build();
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        } else if (notification.type == NotificationType.NotificationTypeUser.mValue) {
                            if (notification.user != null) {
                                Intent intent = UserActivity.newIntent(NotificationActivity.this, notification.user);
                                startActivity(intent);
                            }
                        } else if (notification.type == NotificationType.NotificationTypeClassified.mValue) {
                            if (notification.classified != null) {
                                Intent intent = ClassifiedActivity.createIntent(NotificationActivity.this, notification.classified);
                                startActivity(intent);
                            }
                        } else if (notification.type == NotificationType.NotificationTypeCategory.mValue) {
                            if (notification.category != null) {
                                Intent intent = CategoryActivity.createIntent(NotificationActivity.this, notification.category);
                                startActivity(intent);
                            }
                        } else if (notification.type == NotificationType.NotificationTypeReview.mValue) {
                            Intent intent = ReviewActivity.createIntent(NotificationActivity.this,
                                    AccountManager.getInstance().account.id);
                            startActivity(intent);
                        }
                    }
                });
            }
        }

        @Override
        public final int getItemViewType(int position) {
            // Any position past the list is the footer; only one such row exists, because
            // getItemCount adds exactly one.
            if (position < notifications.size()) {
                return 0;
            }

            return 1;
        }

        @Override
        public final int getItemCount() {
            // One extra row for the loading footer.
            return notifications.size() + 1;
        }

        @Override
        public final long getItemId(int position) {
            long id;
            if (position < notifications.size()) {
                Notification notification = notifications.get(position);
                id = notification.id;
            } else {
                // The footer's id is minus its position. For example, with 10 notifications the
                // footer at position 10 gets -10, and with an empty list it gets 0.
                id = -position;
            }

            return id;
        }
    }
}
