/*
 * Displays the conversations held in ConversationCache as a list sorted by latest activity, under
 * a status panel that reports network, socket and login state and offers a retry button.
 * onViewCreated finds the views, sets the adapter, fills chats through reloadChats and registers
 * ten receivers with BroadcastRegistry; onDestroyView unregisters those same ten. Each receiver
 * checks that the fragment still has an activity, posts to the UI thread, then reloads the list,
 * refreshes the panel, or rebinds rows. The chats field is read by ChatListAdapter on every bind
 * and count, and by ClearChatsClickListener, which deletes each entry of a copy.
 */
package com.ralmevan.geclassifiedkit.ui.category;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geappkit.network.Connectivity;
import com.ralmevan.geappkit.webchatkit.cache.ChatCache;
import com.ralmevan.geappkit.webchatkit.center.AuthCenter;
import com.ralmevan.geappkit.webchatkit.center.MessageCenter;
import com.ralmevan.geappkit.webchatkit.database.ChatDatabase;
import com.ralmevan.geappkit.webchatkit.socket.ChatSocketManager;
import com.ralmevan.geappkit.webchatkit.socket.error.ChatLoginErrorCode;
import com.ralmevan.geappkit.webchatkit.manager.ChatClient;
import com.ralmevan.geappkit.webchatkit.model.Conversation;
import com.ralmevan.geappkit.webchatkit.model.User;
import com.ralmevan.geappkit.webchatkit.store.ConversationCache;
import com.ralmevan.geappkit.webchatkit.store.UserCache;
import com.ralmevan.geappkit.webchatkit.ui.view.ChatItemView;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.manager.CountryManager;
import com.ralmevan.geclassifiedkit.ui.ChatActivity;
import com.ralmevan.geclassifiedkit.ui.CommunityNotificationActivity;
import com.ralmevan.geclassifiedkit.ui.NotificationActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Everything here runs on the UI thread: lifecycle callbacks and click handlers are called there,
 * and every receiver forwards its work through runOnUiThread before touching views or chats.
 */
public final class ChatListFragment extends BaseFragment {
    /**
     * Both status views are looked up in onViewCreated before the first updateStatus call, because
     * updateStatus writes to them with no null checks.
     */
    private View statusLayout;
    private TextView statusText;
    /**
     * Assigned in onViewCreated; reloadChats and userCacheReceiver call getAdapter() on it and
     * expect the ChatListAdapter set there.
     */
    private RecyclerView chatList;
    /**
     * Package-private so ClearChatsClickListener can read it. Only reloadChats assigns it, always
     * with a freshly built and sorted list, and it stays null until the first reloadChats in
     * onViewCreated.
     */
    List<Conversation> chats;

    /**
     * Fires when the conversation cache changes and rebuilds chats. getActivity() returns null
     * once the fragment is detached; the event is then dropped, otherwise the reload is posted
     * with runOnUiThread because it touches the RecyclerView.
     */
    private BroadcastReceiver chatCacheReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        reloadChats();
                                    }
                                });
                    }
                }
            };

    /**
     * A successful login can change both the conversation set and the panel state, so this
     * receiver runs reloadChats and then updateStatus.
     */
    private BroadcastReceiver loginReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        reloadChats();
                                        updateStatus();
                                    }
                                });
                    }
                }
            };

    /**
     * A failed login leaves the conversations as they are, so only the panel is refreshed, for
     * example to the account-inactive or login-failed text that updateStatus picks from
     * loginErrorCode.
     */
    private BroadcastReceiver loginFailedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        updateStatus();
                                    }
                                });
                    }
                }
            };

    /**
     * Another session took over the login: the panel is refreshed first, then the
     * duplicated-logout string is shown through showMessage, which comes from the base class.
     */
    private BroadcastReceiver logoutDuplicatedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        updateStatus();

                                        showMessage(getString(R.string.chat_logout_duplicated));
                                    }
                                });
                    }
                }
            };

    /**
     * User details changed but the conversation order did not, so rows are only rebound;
     * onBindViewHolder reads UserCache again and picks up updated usernames.
     */
    private BroadcastReceiver userCacheReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        chatList.getAdapter().notifyDataSetChanged();
                                    }
                                });
                    }
                }
            };

    /**
     * Network up or down changes which branch updateStatus takes first, so only the panel is
     * refreshed.
     */
    private BroadcastReceiver networkStateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        updateStatus();
                                    }
                                });
                    }
                }
            };

    /**
     * A connect attempt started; updateStatus now shows the connecting text whenever the network
     * is up.
     */
    private BroadcastReceiver connectingReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        updateStatus();
                                    }
                                });
                    }
                }
            };

    /**
     * Connected; with a successful login and an open socket, updateStatus hides the panel.
     */
    private BroadcastReceiver connectedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        updateStatus();
                                    }
                                });
                    }
                }
            };

    /**
     * Connect failure always refreshes the panel. The error text is shown only when the sender set
     * showErrorMessage to true and supplied a non-null error extra; a missing flag reads as false,
     * so nothing is shown then.
     */
    private BroadcastReceiver connectFailedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        updateStatus();
                                        if (intent.getBooleanExtra("showErrorMessage", false)) {
                                            String error = intent.getStringExtra("error");
                                            if (error != null) {
                                                showMessage(error);
                                            }
                                        }
                                    }
                                });
                    }
                }
            };

    /**
     * Socket closed; with a successful login, updateStatus switches to the tap-to-connect text.
     */
    private BroadcastReceiver connectClosedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        updateStatus();
                                    }
                                });
                    }
                }
            };

    /**
     * Always passes a fresh, empty Bundle to setArguments.
     */
    public static ChatListFragment newInstance() {
        ChatListFragment fragment = new ChatListFragment();
        // An empty bundle is still set so getArguments() does not return null for this fragment.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Writes nothing to the bundle; the list is rebuilt from ConversationCache each time the view
     * is created, so no list state needs saving.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called and the delete-all item cannot
        // appear.
        setHasOptionsMenu(true);
    }

    /**
     * Only delegates to super; receiver cleanup is tied to the view and happens in onDestroyView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the host is an AppCompatActivity and throws ClassCastException
        // otherwise. setDisplayOptions replaces every display flag at once, so only the title
        // stays on and the other flags are cleared.
        ActionBar actionBar =
                ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.chats_title);
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chat_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusLayout = view.findViewById(R.id.chat_status_layout);
        statusText = view.findViewById(R.id.chat_status_text);

        // The button lives inside statusLayout, so it can only be tapped while updateStatus has
        // the panel visible.
        Button button = view.findViewById(R.id.chat_status_button);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps do nothing without a network. With one, the action depends on
                        // loginErrorCode: Succeed reconnects when the socket is closed or
                        // logoutDuplicated is set, Failed refreshes the country provider,
                        // SystemError logs in again, and any other code, such as Inactive, does
                        // nothing.
                        if (Connectivity.isConnected()) {
                            if (AuthCenter.getInstance().loginErrorCode == ChatLoginErrorCode.ChatLoginErrorCodeSucceed) {
                                if (ChatSocketManager.getInstance().connection.isClosed() || AuthCenter.getInstance().logoutDuplicated) {
                                    // Skips connect while an attempt is already running, so
                                    // repeated taps do not start a second attempt; the connecting
                                    // broadcast then updates the panel.
                                    if (!ChatSocketManager.getInstance().connection.isConnecting()) {
                                        // connect to chat
                                        ChatSocketManager.getInstance().connect(true);
                                    }
                                }
                                else {
                                    // The socket is open and the session is current, so the tap
                                    // only brings the panel back in line with the present state.
                                    updateStatus();
                                }
                            }
                            else if (AuthCenter.getInstance().loginErrorCode == ChatLoginErrorCode.ChatLoginErrorCodeFailed) {
                                // A failed login is not retried directly here; the country
                                // provider refresh is the only action taken.
                                CountryManager.getInstance().provider.refresh();
                            }
                            else if (AuthCenter.getInstance().loginErrorCode == ChatLoginErrorCode.ChatLoginErrorCodeSystemError) {
                                // Retries login with the token AccountManager currently holds; the
                                // login or login-failed receiver then updates the panel.
                                AuthCenter.getInstance().login(AccountManager.getInstance().token);
                            }
                        }
                    }
                });

        // Safe this early because it only uses statusLayout and statusText, which were assigned
        // above.
        updateStatus();

        chatList = view.findViewById(R.id.chat_list_view);
        // The default LinearLayoutManager lays rows out vertically, top to bottom in chats order.
        chatList.setLayoutManager(new LinearLayoutManager(getContext()));

        ListSetup.setup(getContext(), chatList);

        if (isAdded()) {
            chatList.setAdapter(new ChatListAdapter());
        }

        // Fills chats before any receiver is registered, so the first layout has data and later
        // broadcasts only refresh it.
        reloadChats();

        // Every receiver registered here is unregistered in onDestroyView(). Keep the two lists identical, or
        // a receiver will keep firing against views from an old layout.
        BroadcastRegistry.getInstance()
                .registerReceiver(chatCacheReceiver, new IntentFilter("kChatCacheChangedNotification"));
        BroadcastRegistry.getInstance()
                .registerReceiver(loginReceiver, new IntentFilter("kChatAuthenticateCenterDidLoginNotification"));
        BroadcastRegistry.getInstance()
                .registerReceiver(loginFailedReceiver, new IntentFilter("kChatAuthenticateCenterDidLoginFailedNotification"));
        BroadcastRegistry.getInstance()
                .registerReceiver(logoutDuplicatedReceiver, new IntentFilter("kChatAuthenticateCenterDidLogoutDuplicatedNotification"));
        BroadcastRegistry.getInstance()
                .registerReceiver(userCacheReceiver, new IntentFilter("kChatUserCacheChangedNotification"));
        BroadcastRegistry.getInstance()
                .registerReceiver(networkStateReceiver, new IntentFilter("kNetworkingStateDidChangeNotification"));
        BroadcastRegistry.getInstance()
                .registerReceiver(connectingReceiver, new IntentFilter("kChatClientConnectingNotification"));
        BroadcastRegistry.getInstance()
                .registerReceiver(connectedReceiver, new IntentFilter("kChatClientConnectedNotification"));
        BroadcastRegistry.getInstance()
                .registerReceiver(connectFailedReceiver, new IntentFilter("kChatClientConnectFailedNotification"));
        BroadcastRegistry.getInstance()
                .registerReceiver(connectClosedReceiver, new IntentFilter("kChatClientConnectClosedNotification"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle outState) {
        super.onViewStateRestored(outState);
    }

    @Override
    public void onDestroyView() {
        // Receivers follow the view's lifetime, not the fragment's, so a fragment whose view is
        // destroyed and recreated gets them back from onViewCreated without duplicates.
        super.onDestroyView();

        BroadcastRegistry.getInstance().unregisterReceiver(chatCacheReceiver);
        BroadcastRegistry.getInstance().unregisterReceiver(loginReceiver);
        BroadcastRegistry.getInstance().unregisterReceiver(loginFailedReceiver);
        BroadcastRegistry.getInstance().unregisterReceiver(logoutDuplicatedReceiver);
        BroadcastRegistry.getInstance().unregisterReceiver(userCacheReceiver);
        BroadcastRegistry.getInstance().unregisterReceiver(networkStateReceiver);
        BroadcastRegistry.getInstance().unregisterReceiver(connectingReceiver);
        BroadcastRegistry.getInstance().unregisterReceiver(connectedReceiver);
        BroadcastRegistry.getInstance().unregisterReceiver(connectFailedReceiver);
        BroadcastRegistry.getInstance().unregisterReceiver(connectClosedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The delete-all item is added only for a logged-in account whose showMenu flag is set;
        // otherwise the menu gets nothing from this fragment.
        if (AccountManager.getInstance().isLoggedIn() && AccountManager.getInstance().account.showMenu) {
            inflater.inflate(R.menu.menu_chat_list, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete_all_chats) {
            // OK runs ClearChatsClickListener, which deletes every conversation in a copy of
            // chats; Cancel runs CancelClickListener, which does nothing. setCancelable(false)
            // blocks back press and outside taps, so the user has to pick one of the two buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(null)
                    .setMessage(R.string.delete_all_chats_message)
                    .setPositiveButton(R.string.ok, new ClearChatsClickListener(this))
                    .setNegativeButton(R.string.cancel, new CancelClickListener(this))
                    .setCancelable(false)
                    .show();

            // Consumes the delete-all item; other item ids fall through to super.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks one message in priority order: no network first, then connecting, then login state.
     * The panel is hidden only when the network is up, no attempt is in progress, login succeeded,
     * the connection is not closed and logoutDuplicated is false.
     */
    private void updateStatus() {
        // No network wins over every other state, even a socket still marked as connecting.
        if (!Connectivity.isConnected()) {
            statusText.setText(getString(R.string.no_network_connection));

            statusLayout.setVisibility(View.VISIBLE);
        } else {
            // Connecting is checked before loginErrorCode, so a reconnect after a failed login
            // shows the connecting text and not the failure text.
            if (ChatSocketManager.getInstance().connection.isConnecting()) {
                statusText.setText(getString(R.string.chat_connecting));

                statusLayout.setVisibility(View.VISIBLE);
            }
            else {
                if (AuthCenter.getInstance().loginErrorCode == ChatLoginErrorCode.ChatLoginErrorCodeSucceed) {
                    // Example: login succeeded but the socket is closed, so tap-to-connect is
                    // shown; tapping the button then reaches connect(true) through the same two
                    // conditions in the click handler.
                    if (ChatSocketManager.getInstance().connection.isClosed() || AuthCenter.getInstance().logoutDuplicated) {
                        statusText.setText(getString(R.string.tip_tap_to_connect));

                        statusLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Every visible branch sets its own text, so clearing it here only matters
                        // while the panel is hidden.
                        statusText.setText(null);

                        statusLayout.setVisibility(View.GONE);
                    }
                }
                else {
                    // Any code other than Succeed and Inactive, such as Failed or SystemError,
                    // shows the generic login-failed text; the button handler then chooses the
                    // retry for Failed and SystemError.
                    if (AuthCenter.getInstance().loginErrorCode == ChatLoginErrorCode.ChatLoginErrorCodeInactive) {
                        statusText.setText(getString(R.string.chat_account_inactive));
                    }
                    else {
                        statusText.setText(getString(R.string.chat_login_failed));
                    }

                    statusLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds a new list from the cache items and sorts that copy, so the collection the cache
     * returns is not reordered. Called on the UI thread from onViewCreated and from the login and
     * cache receivers.
     */
    private void reloadChats() {
        ArrayList<Conversation> list = new ArrayList<>();
        list.addAll(ConversationCache.getInstance().getItems());
        // Sorts by lastMessageTime, largest first, then by chatId, largest first, when those tie. For
        // example, (lastMessageTime, chatId) pairs (5,1), (9,2), (9,7) end up as (9,7), (9,2), (5,1).
        // Plain comparisons are used instead of subtraction, so large values cannot overflow the
        // result.
        Collections.sort(
                list,
                new Comparator<Conversation>() {
                    @Override
                    public int compare(Conversation o1, Conversation o2) {
                        if (o1.lastMessageTime < o2.lastMessageTime) {
                            return 1;
                        }
                        else if (o1.lastMessageTime > o2.lastMessageTime) {
                            return -1;
                        }
                        else {
                            if (o1.chatId < o2.chatId) {
                                return 1;
                            }
                            else if (o1.chatId > o2.chatId) {
                                return -1;
                            }
                            else {
                                return 0;
                            }
                        }
                    }
                });
        // chats is replaced in a single assignment after sorting, so the adapter never reads a
        // partly sorted list.
        chats = list;

        // Rebinds all rows, since a new message can move any conversation to any position and
        // single-item notifications would not cover that.
        chatList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Holds no data of its own; every call reads the enclosing fragment's chats field, so it
     * follows each list that reloadChats swaps in without being recreated.
     */
    final class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ChatListAdapter() {}

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ChatListFragment.this.getContext());
            // A single view type is used, and the ChatItemView returned here is the holder that
            // onBindViewHolder casts back.
            return new ChatItemView(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever returns ChatItemView, whatever
            // viewType is passed.
            ChatItemView view = (ChatItemView) holder;

            // position comes from the same chats list that getItemCount sized, and chat and title
            // are final because the listeners created below capture them.
            final Conversation chat = chats.get(position);

            final String title;
            // Chat user ids 1000 and 1001 are fixed rows with no user attached. 1000 opens
            // NotificationActivity and 1001 opens CommunityNotificationActivity. Any other chatUserId
            // is used as a user id.
            if (chat.chatUserId == 1000) {
                // Fixed rows are bound with a null user, so ChatItemView gets no user data for
                // them.
                view.bind(chat, null);
                view.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = NotificationActivity.newIntent(ChatListFragment.this.getActivity());
                        ChatListFragment.this.startActivity(intent);
                    }
                });

                // Used later as the delete dialog title for this row.
                title = ChatListFragment.this.getString(R.string.text_add_buddies);
            }
            else if (chat.chatUserId == 1001) {
                view.bind(chat, null);
                view.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = CommunityNotificationActivity.newIntent(ChatListFragment.this.getActivity());
                        ChatListFragment.this.startActivity(intent);
                    }
                });

                title = ChatListFragment.this.getString(R.string.chats_community_title);
            }
            else {
                // A user missing from UserCache gets a placeholder whose name is its numeric id,
                // for example chatUserId 42 shows as "42", while loadUser requests the real
                // record. If that later fills UserCache and the user cache broadcast fires,
                // userCacheReceiver rebinds the row with the real name.
                User user = UserCache.getInstance().getUser(chat.chatUserId);
                if (user == null) {
                    user = new User();
                    user.userId = chat.chatUserId;
                    user.username = Integer.toString(chat.chatUserId);
                    user.blocking = false;
                    user.reviewing = false;
                    user.updated = new Date();
                    user.fromUser = false;

                    ChatClient.getInstance().loadUser(user.userId);
                }

                view.bind(chat, user);

                // user is reassigned above, so it is copied into a final local the click listener
                // can capture.
                final User chatUser = user;
                view.itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = ChatActivity.newIntent(ChatListFragment.this.getActivity(), chatUser);
                                ChatListFragment.this.startActivity(intent);
                            }
                        });

                // For a placeholder user this is the numeric id string, so the delete dialog
                // shows, for example, "42" as its title.
                title = user.username;
            }

            // Every row, fixed or user, gets a long press that asks before deleting that one
            // conversation, titled with the name chosen above. Returning true consumes the long
            // press so no click follows it.
            view.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(ChatListFragment.this.getContext());
                    builder.setTitle(title)
                            .setMessage(R.string.delete_chat_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // For user rows the last message id is read while the chat still
                                    // exists and is sent after the delete. The fixed rows 1000 and
                                    // 1001 have no user, so they are only deleted.
                                    if (chat.chatUserId != 1000 &&
                                            chat.chatUserId != 1001) {
                                        int userId = chat.chatUserId;
                                        int lastMessageId = ChatDatabase.getInstance().getLastMessageId(userId);

                                        ChatCache.getInstance().deleteChat(chat);

                                        MessageCenter.getInstance().sendDeleteMessageRequest(userId, lastMessageId);
                                    }
                                    else {
                                        ChatCache.getInstance().deleteChat(chat);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setCancelable(false)
                            .show();

                    // Consumes the long press so the row's click listener does not also fire.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads chats directly with no null check, so it relies on reloadChats having run in
            // onViewCreated before the list is laid out.
            return chats.size();
        }
    }
}
