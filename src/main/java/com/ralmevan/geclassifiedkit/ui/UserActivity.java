/*
 * Shows one user's profile page as a list: a profile header, an action row, a follow-stats row and
 * a section header come first, then that user's classifieds. onCreate reads the user id and any
 * JSON-encoded user from the intent and wires the list and its adapter. It then starts loadUser
 * and loadClassifieds, whose callbacks fill the user and classifieds fields that UserAdapter and
 * the options menu read. More classified pages are fetched as the list scrolls to its end. Three
 * broadcast receivers, registered in onCreate and unregistered in onDestroy, patch or remove
 * listed classifieds changed elsewhere, while follow, block and chat actions call the API and
 * update the shared user state before refreshing a row or the menu.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.AppResourceIds;
import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.listingkit.model.FollowableUser;
import com.ralmevan.geappkit.listingkit.model.ProfileInfo;
import com.ralmevan.geappkit.listingkit.ui.holder.ActionViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.StatsViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.UserHeaderViewHolder;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.photoviewerkit.ui.PhotoViewerActivity;
import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.webchatkit.cache.ChatCache;
import com.ralmevan.geappkit.webchatkit.store.UserCache;
import com.ralmevan.geappkit.webchatkit.model.User;
import com.ralmevan.geappkit.webchatkit.socket.ChatSocketManager;
import com.ralmevan.geappkit.widget.holder.SectionHeaderViewHolder;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.ResourceIds;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.broadcast.ClassifiedIntents;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.ClassifiedDetail;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.ralmevan.geclassifiedkit.model.UserDetail;
import com.ralmevan.geclassifiedkit.model.UserProfile;
import com.ralmevan.geclassifiedkit.ui.view.ClassifiedViewHolder;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Extends ErrorHandlingActivity, whose handleError the API error callbacks here use and whose
 * showMessage reports that chat is unavailable.
 */
public class UserActivity extends ErrorHandlingActivity {

    /**
     * Request code for each login screen started from this activity. onActivityResult matches it
     * to reload the user and rebuild the menu once sign-in returns RESULT_OK.
     */
    private static final int kRequestAuth = 0;

    /**
     * Carries only the user id, so the header stays unfilled until loadUser returns.
     */
    public static Intent newIntent(Context context, int userId) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("co.ralmevan.assistant.user_id", userId);
        return intent;
    }

    /**
     * Carries the id plus the profile serialized with Gson under the simple_user key. onCreate
     * parses it back into simpleUser, so the title and header can be drawn before the full user
     * loads. The adapter uses this overload when a classified's poster is tapped.
     */
    public static Intent newIntent(Context context, UserProfile user) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("co.ralmevan.assistant.user_id", user.id);
        Gson gson = new Gson();
        String json = gson.toJson(user, UserProfile.class);
        intent.putExtra("co.ralmevan.assistant.simple_user", json);
        return intent;
    }

    /**
     * Stores the id and the detail as JSON under the simple_user key, which is the key onCreate
     * parses into simpleUser.
     */
    public static Intent newIntent(Context context, UserDetail user) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("co.ralmevan.assistant.user_id", user.id);
        Gson gson = new Gson();
        String json = gson.toJson(user, UserDetail.class);
        intent.putExtra("co.ralmevan.assistant.simple_user", json);
        return intent;
    }


    /**
     * Id of the profile shown, or 0 when the intent lacks the extra. loadUser, loadClassifieds,
     * scroll paging, the block calls and the followship screens all use it.
     */
    int userId;
    /**
     * Full user from the API, null until loadUser succeeds. While it is null, the action and stats
     * rows stay as inflated and no options menu is inflated.
     */
    UserDetail user;
    /**
     * Lighter profile parsed from the intent. It supplies the title, the header and the chat
     * fallback while user is still null.
     */
    private UserProfile simpleUser;
    RecyclerView recyclerView;
    /**
     * Kept so the paging scroll listener can read visible, first-visible and total item counts.
     */
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Starts true, so the first downward scroll that reaches the end may request a page.
     */
    boolean canLoadMore = true;
    /**
     * Classifieds in display order; the adapter shows item i at list position i + 4, after the
     * four fixed rows. loadClassifieds replaces it, paging appends to it, and the receivers edit
     * or remove entries in place.
     */
    ArrayList<ClassifiedItem> classifieds = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.Layout.activity_user);

        // A missing id extra yields 0, which is then passed to the API calls unchanged.
        userId = getIntent().getIntExtra("co.ralmevan.assistant.user_id", 0);

        // A full user under the user key is parsed first. The simple user parsed below overrides
        // the title when both extras exist.
        String userString = getIntent().getStringExtra("co.ralmevan.assistant.user");
        if (userString != null) {
            Gson gson = new Gson();
            user = gson.fromJson(userString, UserDetail.class);

            if (user != null) {
                setTitle(user.username);
            }
        }

        String simpleUserString = getIntent().getStringExtra("co.ralmevan.assistant.simple_user");
        if (simpleUserString != null) {
            Gson gson = new Gson();
            simpleUser = gson.fromJson(simpleUserString, UserProfile.class);

            if (simpleUser != null) {
                // Runs after the block above, so the simple user's name becomes the title when
                // both extras are present.
                setTitle(simpleUser.username);
            }
        }

        /*
            Setup toolbar
         */
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow; onOptionsItemSelected finishes the activity when
            // android.R.id.home is tapped.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        /*
            Setup recyclerview
         */
        recyclerView = (RecyclerView) findViewById(ResourceIds.Id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ListSetup.setup(this, recyclerView);

        UserAdapter adapter = new UserAdapter();
        // Stable ids come from getItemId: the fixed rows use 0 to -3 and classified rows use their
        // own id. This lets RecyclerView match rows across notifyDataSetChanged.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) findViewById(ResourceIds.Id.swipe_refresh_layout);
        // The same color is used for all three spinner segments.
        swipeRefresh.setColorSchemeResources(ResourceIds.IntegerRes.refresh_color,
                ResourceIds.IntegerRes.refresh_color, ResourceIds.IntegerRes.refresh_color);
        // Pull-to-refresh reloads only the first classifieds page; the user is not re-fetched
        // here.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadClassifieds();
            }
        });


        /*
            Setup load more listener
         */

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can reach the end, so upward scrolls skip the check.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    // canLoadMore is a gate: true means another page may be requested. It is
                    // cleared before the request and set again on both success and error, so
                    // scrolling keeps at most one page request in flight, and a failed page is
                    // asked for again on a later scroll.
                    if (canLoadMore) {
                        // True once the last adapter item is on screen. Example: 4 fixed rows plus
                        // 10 classifieds give 14 items; with the first visible row at position 8
                        // and 6 rows visible, 8 + 6 = 14 meets the total and a page is requested.
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            canLoadMore = false;

                            // The offset is the current list size, so after the first page of 10
                            // the next request asks for 20 items starting at 10. An empty result
                            // still reopens the gate, so each later downward scroll at the end
                            // asks again.
                            ApiClient.getInstance().getUserClassifieds(
                                    userId,
                                    classifieds.size(),
                                    20,
                                    new ApiCallback() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            List<ClassifiedItem> loadedClassifieds = (List<ClassifiedItem>) result;

                                            // Appends rather than replaces, so earlier pages keep
                                            // their positions.
                                            classifieds.addAll(loadedClassifieds);
                                            canLoadMore = true;

                                            // A full refresh, because appended rows change the
                                            // item count; the four fixed rows are rebound too.
                                            UserActivity.this.recyclerView.getAdapter().notifyDataSetChanged();


                                        }

                                        @Override
                                        public void onError(ApiError apiError) {
                                            apiError.log();

                                            canLoadMore = true;

                                            handleError(apiError);
                                        }
                                    }
                            );
                        }
                    }
                }
            }
        });

        // The spinner is shown up front and cleared only by loadClassifieds' callbacks; loadUser
        // never touches it.
        swipeRefresh.setRefreshing(true);
        // Until loadUser's callback sets user, the header binds from simpleUser, or stays as
        // inflated if there is none.
        loadUser();
        loadClassifieds();

        // Listen to system events
        BroadcastRegistry.getInstance().registerReceiver(updateReceiver, new IntentFilter("kUpdateClassifiedSucceedNotification"));
        // Receivers are registered by action string on the app's BroadcastRegistry. These same
        // three objects are unregistered in onDestroy.
        BroadcastRegistry.getInstance().registerReceiver(statusReceiver, new IntentFilter("kChangeClassifiedSucceedNotification"));
        BroadcastRegistry.getInstance().registerReceiver(deleteReceiver, new IntentFilter("kDeleteClassifiedSucceedNotification"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop listening to system events
        BroadcastRegistry.getInstance().unregisterReceiver(updateReceiver);
        // Unregistering these exact receivers stops callbacks that would touch this activity's
        // list after it is destroyed.
        BroadcastRegistry.getInstance().unregisterReceiver(statusReceiver);
        BroadcastRegistry.getInstance().unregisterReceiver(deleteReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a dismissed login, is ignored.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case kRequestAuth:
                // After login, the viewer's menu and follow state can differ, so the user is
                // fetched again and the menu rebuilt.
                loadUser();
                invalidateOptionsMenu();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated when the viewer is logged out, is viewing their own id, or user has
        // not loaded. loadUser and the block callbacks call invalidateOptionsMenu to rerun this
        // choice.
        if (AccountManager.getInstance().isLoggedIn()) {
            if (userId != AccountManager.getInstance().account.id) {
                if (user != null) {
                    // Admins get one of two menus, chosen only by blocking status; other viewers
                    // get one of four, chosen by reviewing and blocking status. Example: a
                    // non-admin viewer with reviewingStatus true and blockingStatus false gets
                    // user_reviewed.
                    if (AccountManager.getInstance().account.isAdmin) {
                        if (user.blockingStatus) {
                            getMenuInflater().inflate(ResourceIds.MenuRes.user_admin_blocked, menu);
                        } else {
                            getMenuInflater().inflate(ResourceIds.MenuRes.user_admin, menu);
                        }
                    } else {
                        if (user.reviewingStatus) {
                            if (user.blockingStatus) {
                                getMenuInflater().inflate(ResourceIds.MenuRes.user_reviewed_blocked, menu);
                            } else {
                                getMenuInflater().inflate(ResourceIds.MenuRes.user_reviewed, menu);
                            }
                        } else {
                            if (user.blockingStatus) {
                                getMenuInflater().inflate(ResourceIds.MenuRes.user_blocked, menu);
                            } else {
                                getMenuInflater().inflate(ResourceIds.MenuRes.user_default, menu);
                            }
                        }
                    }
                }
            }
        }
        // Returns true even when nothing was inflated, which leaves the menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == ResourceIds.Id.action_publish_review) {
            // Publishing a review needs the loaded user for its avatar URL; a tap before that is
            // consumed and does nothing.
            if (user != null) {
                Intent intent = PublishReviewActivity.createIntent(this, userId, user.profile.avatarUrl);
                startActivity(intent);
            }
            return true;
        } else if (id == ResourceIds.Id.action_report_user) {
            // Reporting passes only the user id to the report screen.
            Intent intent = ReportUserActivity.createIntent(this, userId);
            startActivity(intent);
            return true;
        } else if (id == ResourceIds.Id.action_block) {
            // The confirmation dialog is titled with user.username. The menu containing this item
            // is inflated only once user is set.
            new AlertDialog.Builder(this)
                    .setTitle(user.username)
                    .setMessage(ResourceIds.StringRes.block_user_message)
                    .setPositiveButton(ResourceIds.StringRes.block_dialog_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ApiClient.getInstance().blockUser(userId, new ApiCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    boolean success = (boolean) result;

                                    // Only a true result marks the user blocked and rebuilds the
                                    // menu, which then switches to a blocked variant.
                                    if (success) {
                                        // Update blocking status
                                        user.blockingStatus = true;

                                        // Invalidate menu
                                        invalidateOptionsMenu();
                                    }
                                }

                                @Override
                                public void onError(ApiError apiError) {
                                    handleError(apiError);
                                }
                            });
                        }})
                    .setNegativeButton(ResourceIds.StringRes.block_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
            return true;
        } else if (id == ResourceIds.Id.action_unblock) {
            new AlertDialog.Builder(this)
                    .setTitle(user.username)
                    .setMessage(ResourceIds.StringRes.unblock_user_message)
                    .setPositiveButton(ResourceIds.StringRes.block_dialog_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Unblocking calls the same blockUser method as blocking. Here a false
                            // result is what clears the local blocking flag and switches the menu
                            // back.
                            ApiClient.getInstance().blockUser(userId, new ApiCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    boolean success = (boolean) result;

                                    if (!success) {
                                        // Update blocking status
                                        user.blockingStatus = false;

                                        // Invalidate menu
                                        invalidateOptionsMenu();
                                    }
                                }

                                @Override
                                public void onError(ApiError apiError) {
                                    handleError(apiError);
                                }
                            });
                        }})
                    .setNegativeButton(ResourceIds.StringRes.block_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            }
                    }).show();
            return true;
        } else if (id == ResourceIds.Id.action_chat) {
            // Chat opens only while the chat socket reports a login; otherwise a message says chat
            // is unavailable.
            boolean loggedIn = ChatSocketManager.getInstance().isLoggedIn();
            if (loggedIn) {
                // Prefers the chat user cache's entry for this id, so existing chat data is
                // reused.
                User chatUser = UserCache.getInstance().getUser(userId);

                // The fallback copies fields from user when it has loaded, otherwise from
                // simpleUser with blocking and reviewing set to false. If neither is set, only
                // updated and fromUser are filled.
                if (chatUser == null) {
                    chatUser = new User();

                    if (user != null) {
                        chatUser.userId = user.id;
                        chatUser.username = user.username;
                        chatUser.avatar = user.profile.avatarUrl;
                        chatUser.blocking = user.blockingStatus;
                        chatUser.reviewing = user.reviewingStatus;
                        chatUser.dateJoined = user.dateJoined;
                    } else if (simpleUser != null) {
                        chatUser.userId = simpleUser.id;
                        chatUser.username = simpleUser.username;
                        chatUser.avatar = simpleUser.profile.avatarUrl;
                        chatUser.blocking = false;
                        chatUser.reviewing = false;
                        chatUser.dateJoined = simpleUser.dateJoined;
                    }

                    chatUser.updated = new Date();
                    chatUser.fromUser = true;
                }

                Intent chatIntent = ChatActivity.createIntent(this, chatUser);
                startActivity(chatIntent);
            } else {
                showMessage(getString(ResourceIds.StringRes.chat_unavailable_message));
            }

            return true;
        }

        // Items not handled above go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter over four fixed rows plus the classifieds list. getItemViewType maps positions 0, 1,
     * 2 and 3 to types 0, 1, 2 and 4, and every later position to type 3.
     */
    final class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(UserActivity.this);

            // Type 3 is the fallthrough case, so a classified holder is built for any type not
            // matched above.
            if (viewType == 0) {
                return new UserHeaderViewHolder(layoutInflater, parent);
            } else if (viewType == 1) {
                return new ActionViewHolder(layoutInflater, parent);
            } else if (viewType == 2) {
                return new StatsViewHolder(layoutInflater, parent);
            } else if (viewType == 4) {
                return new SectionHeaderViewHolder(layoutInflater, parent);
            }

            return new ClassifiedViewHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);

            // Classified rows start at position 4, so position 7 binds classifieds.get(3).
            if (viewType == 3) {
                final ClassifiedItem classified = classifieds.get(position - 4);
                ClassifiedViewHolder classifiedHolder = (ClassifiedViewHolder) holder;
                classifiedHolder.bind(classified);


                // Tapping the poster opens another UserActivity for that poster, passing their
                // profile as JSON so its header can show at once.
                final UserProfile poster = classified.user;
                classifiedHolder.userView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = UserActivity.newIntent(UserActivity.this, poster);
                        startActivity(intent);
                    }
                });

                ((ClassifiedViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping anywhere else on the row opens that classified's screen.
                        Intent intent = ClassifiedActivity.createIntent(UserActivity.this, classified);
                        startActivity(intent);
                    }
                });
            } else if (viewType == 0) {
                UserHeaderViewHolder userHeaderViewHolder = (UserHeaderViewHolder) holder;
                // With user loaded, the holder binds itself. Otherwise the header is filled field
                // by field from simpleUser, and with neither it stays as inflated.
                if (user != null) {
                    userHeaderViewHolder.bind(user);

                    // The photo opens the full-screen viewer at index 0 only when an avatar URL is
                    // present.
                    if (!TextUtils.isEmpty(user.profile.avatarUrl)) {
                        userHeaderViewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList<String> photoUrls = new ArrayList<>();
                                photoUrls.add(user.profile.avatarUrl);

                                Intent intent = PhotoViewerActivity.createIntent(UserActivity.this, photoUrls, 0);
                                startActivity(intent);
                            }
                        });
                    }
                } else if (UserActivity.this.simpleUser != null){
                    // simpleUser is read through its ProfileInfo view for the name, the join date
                    // and the badge flags.
                    ProfileInfo profileInfo = UserActivity.this.simpleUser;
                    // profile may be null here, in which case the URL is null and the default
                    // avatar is shown.
                    String profileAvatarUrl = simpleUser.profile != null ? simpleUser.profile.avatarUrl : null;

                    if (!TextUtils.isEmpty(profileAvatarUrl)) {
                        // Picasso shows the default avatar while loading and on failure, and
                        // noFade skips the fade-in. The request is tagged with the application
                        // context, so it can be managed with other requests that share that tag.
                        RequestCreator creator = Picasso.get()
                                .load(profileAvatarUrl)
                                .placeholder(AppResourceIds.Drawable.default_avatar)
                                .error(AppResourceIds.Drawable.default_avatar);
                        creator.noFade();

                        creator.tag(AppInfo.getInstance().context).into(userHeaderViewHolder.avatarView, null);
                    } else {
                        userHeaderViewHolder.avatarView.setImageResource(AppResourceIds.Drawable.default_avatar);
                    }

                    userHeaderViewHolder.nameView.setText(profileInfo.getUsername());
                    // The date line is the joined label, a space, then DateUtil's relative time
                    // for the join date.
                    userHeaderViewHolder.dateView.setText(
                            String.format("%s %s",
                                    AppInfo.getInstance().context.getString(AppResourceIds.StringRes.joined_label),
                                DateUtil.formatTimeAgo(profileInfo.getDateJoined(), DateUtil.Variant.DEFAULT)
                            )
                    );

                    // The active and visible badges use GONE when false and give up their space.
                    // The verified badge uses INVISIBLE, so it keeps its space in the layout.
                    if (profileInfo.isProfileActive()) {
                        userHeaderViewHolder.activeBadge.setVisibility(View.VISIBLE);
                    } else {
                        userHeaderViewHolder.activeBadge.setVisibility(View.GONE);
                    }

                    if (profileInfo.isProfileVisible()) {
                        userHeaderViewHolder.visibleBadge.setVisibility(View.VISIBLE);
                    } else {
                        userHeaderViewHolder.visibleBadge.setVisibility(View.GONE);
                    }

                    if (profileInfo.isProfileVerified()) {
                        userHeaderViewHolder.verifiedBadge.setVisibility(View.VISIBLE);
                    } else {
                        userHeaderViewHolder.verifiedBadge.setVisibility(View.INVISIBLE);
                    }

                    if (!TextUtils.isEmpty(UserActivity.this.simpleUser.profile.avatarUrl)) {
                        userHeaderViewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList<String> photoUrls = new ArrayList<>();
                                photoUrls.add(UserActivity.this.simpleUser.profile.avatarUrl);

                                Intent intent = PhotoViewerActivity.createIntent(UserActivity.this, photoUrls, 0);
                                startActivity(intent);
                            }
                        });
                    }
                }

            } else if (viewType == 1) {
                ActionViewHolder actionViewHolder = (ActionViewHolder) holder;

                // The action row binds and becomes tappable only after user loads. A tap opens
                // reviews for a logged-in viewer, or the login screen otherwise, whose RESULT_OK
                // reloads the user.
                if (user != null) {
                    actionViewHolder.bind(user);
                    actionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AccountManager.getInstance().isLoggedIn()) {
                                Intent intent = ReviewActivity.createIntent(UserActivity.this, user.id);
                                startActivity(intent);
                            } else {
                                Intent intent = AccountActivity.createIntent(UserActivity.this);
                                startActivityForResult(intent, kRequestAuth);
                            }
                        }
                    });
                }
            } else if (viewType == 2) {
                // The stats row stays as inflated until user loads.
                if (user != null) {
                    StatsViewHolder statsViewHolder = (StatsViewHolder) holder;

                    // The following flag and both counts are read through the FollowableUser view.
                    FollowableUser item = user;

                    // The button's text, text color and background reflect the current follow
                    // state. Colors come from the application context's resources.
                    if (item.isFollowing()) {
                        statsViewHolder.followButton.setText(AppResourceIds.StringRes.following_title);
                        statsViewHolder.followButton.setTextColor(
                                AppInfo.getInstance().context.getResources().getColor(
                                        AppResourceIds.Color.following_text
                                )
                        );
                        statsViewHolder.followButton.setBackgroundResource(AppResourceIds.Drawable.following_button_background);
                    } else {
                        statsViewHolder.followButton.setText(AppResourceIds.StringRes.follow_title);
                        statsViewHolder.followButton.setTextColor(
                                AppInfo.getInstance().context.getResources().getColor(
                                        AppResourceIds.Color.follow_text
                                )
                        );
                        statsViewHolder.followButton.setBackgroundResource(AppResourceIds.Drawable.follow_button_background);
                    }

                    // Locale.US fixes the number format, so the line reads as the count, a space,
                    // then the label, for example 12 followed by the following label.
                    statsViewHolder.followingCountView.setText(String.format(Locale.US,"%d %s",
                            item.getFollowingCount(),
                            AppInfo.getInstance().context.getString(AppResourceIds.StringRes.following_label)));

                    statsViewHolder.followersCountView.setText(String.format(Locale.US, "%d %s",
                            item.getFollowerCount(),
                            AppInfo.getInstance().context.getString(AppResourceIds.StringRes.followers_label)));


                    statsViewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Unfollowing asks for confirmation first; following happens on the
                            // first tap.
                            if (user.followingStatus) {
                                AlertDialog.Builder willUnfollowDialog =
                                        new AlertDialog.Builder(UserActivity.this)
                                                .setTitle(user.username)
                                                .setMessage(ResourceIds.StringRes.unfollow_user_message)
                                                .setPositiveButton(ResourceIds.StringRes.unfollow_dialog_confirm, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // Unfollowing calls the same followUser method; a
                                                        // false result is taken to mean the user is no
                                                        // longer followed.
                                                        ApiClient.getInstance().followUser(user.id, new ApiCallback() {
                                                            @Override
                                                            public void onSuccess(Object result) {
                                                                boolean success = (boolean) result;

                                                                if (!success) {
                                                                    // The viewer's following count drops by one and is
                                                                    // saved. The account-changed broadcast then lets
                                                                    // other listeners refresh before this user's flag
                                                                    // and follower count are updated.
                                                                    AccountManager.getInstance().account.followingCount -= 1;
                                                                    AccountManager.getInstance().saveAccount();

                                                                    Intent accountChangedIntent = new Intent("kAccountManagerChangedNotification");
                                                                    BroadcastRegistry.getInstance().sendBroadcast(accountChangedIntent);

                                                                    // Update following status
                                                                    user.followingStatus = false;
                                                                    // After both counts change, only the stats row at
                                                                    // position 2 is rebound.
                                                                    user.followerCount -= 1;

                                                                    // Reload following count
                                                                    recyclerView.getAdapter().notifyItemChanged(2);
                                                                }
                                                            }

                                                            @Override
                                                            public void onError(ApiError apiError) {
                                                                handleError(apiError);
                                                            }
                                                        });
                                                    }
                                                })
                                                .setNegativeButton(ResourceIds.StringRes.unfollow_dialog_cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                });
                                willUnfollowDialog.show();
                            } else {
                                if (AccountManager.getInstance().isLoggedIn()) {
                                    // Nothing happens when the shown id equals the viewer's
                                    // account id, so the viewer cannot follow themselves.
                                    if (user.id != AccountManager.getInstance().account.id) {
                                        ApiClient.getInstance().followUser(user.id, new ApiCallback() {
                                            @Override
                                            public void onSuccess(Object result) {
                                                boolean success = (boolean) result;
                                                // A true result mirrors the unfollow branch, adding
                                                // one to both the viewer's following count and this
                                                // user's follower count.
                                                if (success) {
                                                    AccountManager.getInstance().account.followingCount += 1;
                                                    AccountManager.getInstance().saveAccount();

                                                    Intent accountChangedIntent = new Intent("kAccountManagerChangedNotification");
                                                    BroadcastRegistry.getInstance().sendBroadcast(accountChangedIntent);

                                                    // Update following status
                                                    user.followingStatus = true;
                                                    user.followerCount += 1;

                                                    // Reload following count
                                                    recyclerView.getAdapter().notifyItemChanged(2);
                                                }
                                            }

                                            @Override
                                            public void onError(ApiError apiError) {
                                                handleError(apiError);
                                            }
                                        });
                                    }
                                } else {
                                    // Logged-out viewers are sent to login, and onActivityResult
                                    // reloads the user afterwards.
                                    Intent intent = AccountActivity.createIntent(UserActivity.this);
                                    startActivityForResult(intent, kRequestAuth);
                                }
                            }
                        }
                    });

                    // The following and followers lists open for userId with true and false
                    // respectively, and both require a login first.
                    statsViewHolder.followingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AccountManager.getInstance().isLoggedIn()) {
                                Intent intent = FollowshipActivity.createIntent(UserActivity.this, userId, true);
                                startActivity(intent);
                            } else {
                                Intent loginIntent = AccountActivity.createIntent(UserActivity.this);
                                startActivityForResult(loginIntent, kRequestAuth);
                            }
                        }
                    });

                    statsViewHolder.followersButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AccountManager.getInstance().isLoggedIn()) {
                                Intent intent = FollowshipActivity.createIntent(UserActivity.this, userId, false);
                                startActivity(intent);
                            } else {
                                Intent loginIntent = AccountActivity.createIntent(UserActivity.this);
                                startActivityForResult(loginIntent, kRequestAuth);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            // Always counts four fixed rows, even while user and classifieds are empty.
            return 4 + classifieds.size();
        }

        @Override
        public long getItemId(int position) {
            // The fixed rows get ids 0, -1, -2 and -3; classified rows use their own id.
            if (position <= 3) {
                return -position;
            }

            return classifieds.get(position - 4).id;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else if (position == 1) {
                return 1;
            } else if (position == 2) {
                return 2;
            } else if (position == 3) {
                // Position 3 returns type 4, the section header, so type numbers do not follow
                // position order.
                return 4;
            }

            return 3;
        }
    }

    /**
     * Fetches the full user and stores it in user, which the row binders and the menu read.
     */
    private void loadUser() {
        ApiClient.getInstance().getUser(userId, new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                UserDetail loadedUser = (UserDetail) result;

                user = loadedUser;

                // Pushes the fresh username and avatar into the chat cache, so chat data matches
                // this profile.
                ChatCache.getInstance().updateUserProfile(user.id, user.username, user.profile.avatarUrl);

                // The range starting at 0 with count 3 covers the header, action and stats rows;
                // the section header and classifieds are not rebound.
                UserActivity.this.recyclerView.getAdapter().notifyItemRangeChanged(0, 3);
                // The menu choice depends on user, so it is rebuilt once user is set.
                invalidateOptionsMenu();
            }

            @Override
            public void onError(ApiError apiError) {
                handleError(apiError);
            }
        });
    }

    private void loadClassifieds() {
        // Always requests the first 10 items from offset 0; scroll paging then continues from the
        // list size in steps of 20.
        ApiClient.getInstance().getUserClassifieds(userId, 0, 10, new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                List<ClassifiedItem> loadedClassifieds = (List<ClassifiedItem>) result;
                // Clearing before adding replaces the list, dropping any pages loaded by
                // scrolling.
                classifieds.clear();
                classifieds.addAll(loadedClassifieds);

                recyclerView.getAdapter().notifyDataSetChanged();

                // The spinner is stopped on both success and error, so a refresh never stays
                // spinning.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError apiError) {
                apiError.log();

                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                handleError(apiError);
            }
        });
    }

    /**
     * Handles edits made elsewhere: the intent carries the classified id and a ClassifiedDetail,
     * which ClassifiedIntents reads back out.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The work is posted to the UI thread because it changes classifieds, which the
            // adapter reads on that thread.
            UserActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int classifiedId = intent.getIntExtra("co.ralmevan.assistant.classified_id", 0);

                    // A missing id defaults to 0 and is ignored, as are negative ids; only the
                    // first matching item is handled.
                    if (classifiedId > 0) {
                        for (ClassifiedItem item : classifieds) {
                            if (classifiedId == item.id) {
                                // If no detail can be read, the matching item is left unchanged
                                // and the loop still stops there.
                                ClassifiedDetail detail = ClassifiedIntents.getClassified(intent);

                                if (detail != null) {
                                    item.update(detail);
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                }
                                break;
                            }
                        }
                    }
                }
            });

        }
    };

    /**
     * Applies a status change: the intent carries a numeric status and its display text, and both
     * are copied into the matching item.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            UserActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int classifiedId = intent.getIntExtra("co.ralmevan.assistant.classified_id", 0);

                    if (classifiedId > 0) {
                        for (ClassifiedItem classified : classifieds) {
                            if (classifiedId == classified.id) {
                                // The status defaults to 0 when absent, and the description may be
                                // null.
                                int status = intent.getIntExtra("co.ralmevan.assistant.classified_status", 0);
                                String statusDisplay = intent.getStringExtra("co.ralmevan.assistant.classified_status_description");

                                classified.updateStatus(status, statusDisplay);
                                recyclerView.getAdapter().notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            });

        }
    };

    /**
     * Removes a deleted classified from the list, matched by the id in the intent.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            UserActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int classifiedId = intent.getIntExtra("co.ralmevan.assistant.classified_id", 0);

                    if (classifiedId > 0) {
                        for (ClassifiedItem classified : classifieds) {
                            if (classifiedId == classified.id) {
                                // The break straight after the removal means the for-each iterator
                                // is never advanced after the change, so no
                                // ConcurrentModificationException is thrown.
                                classifieds.remove(classified);
                                recyclerView.getAdapter().notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            });

        }
    };
}
