package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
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
import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.community.model.CommunityNotification;
import com.ralmevan.geappkit.community.model.CommunityUser;
import com.ralmevan.geappkit.community.model.NotificationType;
import com.ralmevan.geappkit.community.ui.holder.ReplyNotificationViewHolder;
import com.ralmevan.geappkit.community.ui.holder.TopicNotificationViewHolder;
import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.webchatkit.cache.ChatCache;
import com.ralmevan.geappkit.webchatkit.store.ConversationCache;
import com.ralmevan.geappkit.webchatkit.database.ChatDatabase;
import com.ralmevan.geappkit.webchatkit.model.Conversation;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists community notifications. It loads the first 10 on open and on pull-to-refresh, and 20 more
 * each time the list is scrolled to its end. Opening it clears the unread count of the community
 * conversation 1001.
 */
public class CommunityNotificationActivity extends ErrorHandlingActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, CommunityNotificationActivity.class);
    }

    private SwipeRefreshLayout refreshLayout;

    RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;
    /**
     * Gate for paging. It is false while a load-more request is in flight, so further scroll
     * events don't start a second one. Both callbacks set it back to true.
     */
    boolean canLoadMore = true;
    /**
     * Backing list for the adapter. Refresh replaces its contents and paging appends to them.
     * Positions, view types and item ids are all read straight from it.
     */
    ArrayList<CommunityNotification> notifications = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_community_notification_activity);

        // Setup toolbar.
        ActionBar appCompatActionBar = getSupportActionBar();
        if (appCompatActionBar != null) {
            appCompatActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Setup list.
        recyclerView = (RecyclerView) findViewById(R.id.list_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ListSetup.setup(this, recyclerView);

        NotificationAdapter notificationAdapter = new NotificationAdapter();
        notificationAdapter.setHasStableIds(true);
        recyclerView.setAdapter(notificationAdapter);

        // Setup refresh layout.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.refresh_1, R.color.refresh_1,
                R.color.refresh_1);
        // Pull-to-refresh always reloads from offset 0, which discards any pages added by
        // scrolling.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                loadNotifications();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can reach the end of the list; upward scrolls and passes
                // with dy 0 are ignored.
                if (dy > 0) {
                    int visibleItemCount = CommunityNotificationActivity.this.layoutManager.getChildCount();
                    int totalCount = CommunityNotificationActivity.this.layoutManager.getItemCount();
                    int pastVisibleItems = CommunityNotificationActivity.this.layoutManager.findFirstVisibleItemPosition();
                    // Triggers once the visible window touches the last item. For example,
                    // pastVisibleItems 5 plus 6 visible rows gives 11, which is at least a
                    // totalCount of 10.
                    if (CommunityNotificationActivity.this.canLoadMore &&
                            visibleItemCount + pastVisibleItems >= totalCount) {
                        // Cleared before the request is sent, so the next scroll events during the
                        // request don't fire duplicate page loads.
                        CommunityNotificationActivity.this.canLoadMore = false;

                        // Load more notifications.
                        final int offset = notifications.size();
                        ApiClient.getInstance().getCommunityNotifications(offset, 20, new ApiCallback() {
                            @Override
                            public final void onSuccess(Object object) {
                                final List<CommunityNotification> newNotifications = (List<CommunityNotification>) object;
                                // New pages are appended after existing rows, never merged or
                                // reordered. A page asked for before a refresh replaced the rows
                                // no longer follows them and is dropped.
                                if (offset == notifications.size()) {
                                    notifications.addAll(newNotifications);
                                }

                                canLoadMore = true;
                                CommunityNotificationActivity.this.recyclerView.getAdapter().notifyDataSetChanged();
                            }

                            @Override
                            public final void onError(ApiError error) {
                                error.report();

                                // Re-opened on failure so the next downward scroll retries the
                                // same offset.
                                canLoadMore = true;
                                handleError(error);
                            }
                        });
                    }
                }
            }
        });

        // Load.
        refreshLayout.setRefreshing(true);
        // The spinner is turned on by hand because setRefreshing does not call the refresh
        // listener. Both callbacks in loadNotifications turn it off again.
        loadNotifications();

        // Reset unread of the community conversation (id 1001).
        ChatCache.getInstance();
        // Opening the screen counts as reading the community conversation, whether or not the load
        // above succeeds.
        ChatCache.resetUnread(1001);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added. Returning true still lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses two row layouts. Topic and topic-like notifications use view type 0 with
     * TopicNotificationViewHolder; all other types use 1 with ReplyNotificationViewHolder.
     * onCreateViewHolder and onBindViewHolder must agree with getItemViewType, because binding
     * casts the holder.
     */
    final class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(CommunityNotificationActivity.this);
            if (viewType == 0) {
                return new TopicNotificationViewHolder(inflater, parent);
            } else {
                return new ReplyNotificationViewHolder(inflater, parent);
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holders are recycled, so every bind sets the click listeners again to capture this
            // position's notification.
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                final CommunityNotification notification = notifications.get(position);
                TopicNotificationViewHolder viewHolder = (TopicNotificationViewHolder) holder;
                viewHolder.messageText.setText(notification.message);

                // The reply button is shown only when canReply
                // is set. INVISIBLE keeps its space, so the row layout doesn't shift between rows.
                if (notification.canReply) {
                    viewHolder.replyButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.replyButton.setVisibility(View.INVISIBLE);
                }

                // Topic notifications take the name and avatar from the topic's author, and topic
                // likes take them from the notification's user. Either is skipped when that object
                // is null.
                if (notification.type == NotificationType.CommunityNotificationTypeTopic.mValue) {
                    if (notification.topic != null) {
                        viewHolder.nameText.setText(notification.topic.user.profile.name);

                        String profileImageUrl = notification.topic.user.profile.avatarUrl;
                        // When the URL is missing, the default avatar is set explicitly so a
                        // recycled holder doesn't keep the previous row's image.
                        if (!TextUtils.isEmpty(profileImageUrl)) {
                            RequestCreator requestCreator = Picasso.get()
                                    .load(profileImageUrl)
                                    .placeholder(com.ralmevan.geappkit.R.drawable.default_avatar)
                                    .error(com.ralmevan.geappkit.R.drawable.default_avatar);
                            requestCreator.noFade();
                            requestCreator.tag(AppInfo.getInstance().context)
                                    .into(viewHolder.avatarView, null);
                        } else {
                            viewHolder.avatarView.setImageResource(com.ralmevan.geappkit.R.drawable.default_avatar);
                        }
                    }
                } else if (notification.type == NotificationType.CommunityNotificationTypeTopicLike.mValue) {
                    if (notification.user != null) {
                        viewHolder.nameText.setText(notification.user.profile.name);

                        String profileImageUrl = notification.user.profile.avatarUrl;
                        if (!TextUtils.isEmpty(profileImageUrl)) {
                            RequestCreator requestCreator = Picasso.get()
                                    .load(profileImageUrl)
                                    .placeholder(com.ralmevan.geappkit.R.drawable.default_avatar)
                                    .error(com.ralmevan.geappkit.R.drawable.default_avatar);
                            requestCreator.noFade();
                            requestCreator.tag(AppInfo.getInstance().context)
                                    .into(viewHolder.avatarView, null);
                        } else {
                            viewHolder.avatarView.setImageResource(com.ralmevan.geappkit.R.drawable.default_avatar);
                        }
                    }
                }
                viewHolder.timeText.setText(DateUtil.formatTimeAgo(notification.time, DateUtil.Variant.DEFAULT));

                if (notification.type == NotificationType.CommunityNotificationTypeTopic.mValue) {
                    // Without its topic the row has no author to link to and no topic to reply in,
                    // so these taps do nothing.
                    final CommunityUser user = notification.topic != null ? notification.topic.user : null;
                    viewHolder.userArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            if (user != null) {
                                Intent intent = CommunityUserActivity.newIntent(
                                        CommunityNotificationActivity.this, user);
                                startActivity(intent);
                            }
                        }
                    });

                    viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            if (notification.topic != null) {
                                Intent intent = PublishReplyActivity.newIntent(
                                        CommunityNotificationActivity.this,
                                        notification.topic);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    // Reached for topic likes. The profile link goes to the liking user, and the
                    // reply screen gets the topic together with that user.
                    final CommunityUser user = notification.user;
                    viewHolder.userArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Intent intent = CommunityUserActivity.newIntent(
                                    CommunityNotificationActivity.this, user);
                            startActivity(intent);
                        }
                    });

                    viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Intent intent = PublishReplyActivity.newIntent(
                                    CommunityNotificationActivity.this,
                                    notification.topic, user);
                            startActivity(intent);
                        }
                    });
                }

                // Tapping anywhere else on the row opens the notification's topic, if it has one.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (notification.topic != null) {
                            Intent intent = TopicActivity.newIntent(CommunityNotificationActivity.this,
                                    notification.topic);
                            startActivity(intent);
                        }
                    }
                });
            } else {
                final CommunityNotification notification = notifications.get(position);
                ReplyNotificationViewHolder viewHolder = (ReplyNotificationViewHolder) holder;
                viewHolder.messageText.setText(notification.message);

                if (notification.canReply) {
                    viewHolder.replyButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.replyButton.setVisibility(View.INVISIBLE);
                }

                // Replies and mentions take the name, avatar and quoted text from the reply. Reply
                // likes take the name and avatar from the liking user but the quoted text from the
                // reply.
                if (notification.type == NotificationType.CommunityNotificationTypeReply.mValue ||
                        notification.type == NotificationType.CommunityNotificationTypeMention.mValue) {
                    if (notification.reply != null) {
                        viewHolder.nameText.setText(notification.reply.user.profile.name);

                        String profileImageUrl = notification.reply.user.profile.avatarUrl;
                        if (!TextUtils.isEmpty(profileImageUrl)) {
                            RequestCreator requestCreator = Picasso.get()
                                    .load(profileImageUrl)
                                    .placeholder(com.ralmevan.geappkit.R.drawable.default_avatar)
                                    .error(com.ralmevan.geappkit.R.drawable.default_avatar);
                            requestCreator.noFade();
                            requestCreator.tag(AppInfo.getInstance().context)
                                    .into(viewHolder.avatarView, null);
                        } else {
                            viewHolder.avatarView.setImageResource(com.ralmevan.geappkit.R.drawable.default_avatar);
                        }

                        viewHolder.replyText.setText(notification.reply.content);
                    }
                } else if (notification.type == NotificationType.CommunityNotificationTypeReplyLike.mValue) {
                    if (notification.user != null) {
                        viewHolder.nameText.setText(notification.user.profile.name);

                        String profileImageUrl = notification.user.profile.avatarUrl;
                        if (!TextUtils.isEmpty(profileImageUrl)) {
                            RequestCreator requestCreator = Picasso.get()
                                    .load(profileImageUrl)
                                    .placeholder(com.ralmevan.geappkit.R.drawable.default_avatar)
                                    .error(com.ralmevan.geappkit.R.drawable.default_avatar);
                            requestCreator.noFade();
                            requestCreator.tag(AppInfo.getInstance().context)
                                    .into(viewHolder.avatarView, null);
                        } else {
                            viewHolder.avatarView.setImageResource(com.ralmevan.geappkit.R.drawable.default_avatar);
                        }
                    }

                    if (notification.reply != null) {
                        viewHolder.replyText.setText(notification.reply.content);
                    }
                }

                viewHolder.timeText.setText(DateUtil.formatTimeAgo(notification.time, DateUtil.Variant.DEFAULT));

                // Replies and mentions link to the reply's author; reply likes link to the liking
                // user. Both reply into the topic the reply belongs to. A reply or mention without
                // its reply has neither, so these taps do nothing.
                if (notification.type == NotificationType.CommunityNotificationTypeReply.mValue ||
                        notification.type == NotificationType.CommunityNotificationTypeMention.mValue) {
                    final CommunityUser user = notification.reply != null ? notification.reply.user : null;
                    viewHolder.userArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            if (user != null) {
                                Intent intent = CommunityUserActivity.newIntent(
                                        CommunityNotificationActivity.this, user);
                                startActivity(intent);
                            }
                        }
                    });

                    viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            if (notification.reply != null) {
                                Intent intent = PublishReplyActivity.newIntent(
                                        CommunityNotificationActivity.this,
                                        notification.reply.topic, user);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    final CommunityUser user = notification.user;
                    viewHolder.userArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Intent intent = CommunityUserActivity.newIntent(
                                    CommunityNotificationActivity.this, user);
                            startActivity(intent);
                        }
                    });

                    viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Intent intent = PublishReplyActivity.newIntent(
                                    CommunityNotificationActivity.this,
                                    notification.reply.topic, user);
                            startActivity(intent);
                        }
                    });
                }

                // Reply-type rows open the topic the reply belongs to, not a topic of the
                // notification itself; without a reply the tap does nothing.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        if (notification.reply != null) {
                            Intent intent = TopicActivity.newIntent(CommunityNotificationActivity.this,
                                    notification.reply.topic);
                            startActivity(intent);
                        }
                    }
                });
            }
        }

        @Override
        public final int getItemViewType(int position) {
            // Only Topic and TopicLike map to 0. Reply, Mention, ReplyLike and any unrecognised
            // type fall through to 1.
            CommunityNotification notification = notifications.get(position);
            if (notification.type == NotificationType.CommunityNotificationTypeTopic.mValue ||
                    notification.type == NotificationType.CommunityNotificationTypeTopicLike.mValue) {
                return 0;
            }
            return 1;
        }

        @Override
        public final int getItemCount() {
            return notifications.size();
        }

        @Override
        public final long getItemId(int position) {
            // Row ids are the notification ids from the server.
            return notifications.get(position).id;
        }
    }

    /**
     * Loads the first page (offset 0, 10 items) and replaces the list. On success it also updates
     * the community conversation's entry and broadcasts an account change. On either outcome the
     * refresh spinner is stopped.
     */
    private void loadNotifications() {
        ApiClient.getInstance().getCommunityNotifications(0, 10, new ApiCallback() {
            @Override
            public final void onSuccess(Object object) {
                List<CommunityNotification> newNotifications = (List<CommunityNotification>) object;
                // Cleared before adding, so a refresh never duplicates rows already shown.
                notifications.clear();
                notifications.addAll(newNotifications);
                recyclerView.getAdapter().notifyDataSetChanged();
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                // Update unread.
                if (notifications.size() > 0) {
                    // The first returned notification supplies the conversation's preview text and
                    // time.
                    CommunityNotification notification = notifications.get(0);
                    ChatCache.getInstance();
                    String lastMessage = notification.message;
                    int lastMessageTime = DateUtil.toTimestamp(notification.time);

                    Conversation existingItem = ConversationCache.getInstance().findItem(1001);
                    // An existing entry keeps its chatId and chatUserId and is written to both the
                    // database and the conversation cache. unreadCount is reset to 0 because this
                    // screen is being viewed.
                    if (existingItem != null) {
                        // Save the conversation for chat.
                        Conversation communityChat = new Conversation();
                        communityChat.chatId = existingItem.chatId;
                        communityChat.chatUserId = existingItem.chatUserId;
                        communityChat.lastMessage = lastMessage;
                        communityChat.unreadCount = 0;
                        communityChat.lastMessageTime = lastMessageTime;
                        ChatDatabase.getInstance().updateChat(communityChat);
                        // Update cache.
                        ConversationCache.getInstance().updateItem(communityChat);
                    } else {
                        // Save the conversation for chat.
                        Conversation communityChat = new Conversation();
                        // Without an existing entry, a new one for target 1001 is created through
                        // ChatCache.addChat instead.
                        communityChat.chatId = 0;
                        communityChat.chatUserId = 1001;
                        communityChat.lastMessage = lastMessage;
                        communityChat.unreadCount = 0;
                        communityChat.lastMessageTime = lastMessageTime;
                        ChatCache.addChat(communityChat);
                    }
                }

                // Notify AccountManager changed.
                AccountManager accountManager = AccountManager.getInstance();
                accountManager.account.communityUnreadCount = 0;
                accountManager.saveAccount();
                Intent accountManagerChangedIntent = new Intent("kAccountManagerChangedNotification");
                BroadcastRegistry.getInstance().sendBroadcast(accountManagerChangedIntent);
            }

            @Override
            public final void onError(ApiError error) {
                error.report();
                // Stopped on failure too; otherwise the spinner started in onCreate or by a swipe
                // would keep turning after the error.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                handleError(error);
            }
        });
    }
}
