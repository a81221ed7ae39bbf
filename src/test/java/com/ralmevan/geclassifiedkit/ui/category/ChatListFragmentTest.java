/*
 * Robolectric tests of the home screen's chats tab, run against the RestStandIn server, whose chat
 * WebSocket sits at /chat/ on the same host. Most tests sign account 1 in through openChats and
 * then drive the tab. Meanwhile otherClient plays another session on a raw OkHttp WebSocket that
 * logs in with a token and sends frames built by ChatServer.frame. The screen, its list adapter,
 * the status bar and the ConversationCache and AccountManager singletons carry state between
 * steps. tearDown destroys the activity and logs out so that the session does not reach the next
 * test.
 */
package com.ralmevan.geclassifiedkit.ui.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmevan.geappkit.webchatkit.center.AuthCenter;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto.PacketType;
import com.ralmevan.geappkit.webchatkit.store.ConversationCache;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.ui.HomeActivity;
import com.ralmevan.geclassifiedkit.ui.NotificationActivity;
import com.squareup.picasso.PicassoProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.chat.ChatServer;

/** J21: alice (1) on the home's chats tab; bob (2) and her other device are plain WebSockets. */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {
    @Rule public final RestStandIn rest = new RestStandIn();

    /**
     * Every test must set controller before tearDown runs, either through openChats or directly.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @After
    public void tearDown() {
        controller.destroy();
        AccountManager.getInstance().logout();
    }

    /** A WebSocket logged in with token that sends its frames and waits for as many answers. */
    private void otherClient(String token, ByteString... frames) throws InterruptedException {
        // The latch counts one answer for the login plus one per frame, so with one message frame
        // it starts at 2. Any binary message counts, whatever its type.
        CountDownLatch answers = new CountDownLatch(1 + frames.length);
        WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder()
                .url(rest.server.url().replace("http:", "ws:") + "/chat/").build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                answers.countDown();
            }
        });
        // The login goes first, and the frames follow on the same socket in order, so they are
        // handled as the logged-in account.
        socket.send(ChatServer.frame(PacketType.LOGIN_VALUE, ChatProto.LoginRequest.newBuilder().setAccount(token).build()));
        for (ByteString frame : frames) socket.send(frame);
        assertTrue(answers.await(10, TimeUnit.SECONDS));
    }

    /** alice signs in, opens the home and its chats tab. */
    private void openChats() throws InterruptedException {
        AccountManager.getInstance().login(new Gson().fromJson(rest.server.find("accounts", 1), Account.class), "alice-token");
        // Waits for the chat login, so that the tab opens already connected.
        RestStandIn.await(() -> AuthCenter.getInstance().loggedIn);
        Robolectric.setupContentProvider(PicassoProvider.class);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        home.findViewById(R.id.chats_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with that id, the screen laid out on a phone's first. */
    private View laidOut(int id) {
        // Lays out the whole window at 480 by 800 so views get bounds and the RecyclerView creates
        // its rows; getChildAt returns null on a list that was never laid out.
        View screen = home.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        return home.findViewById(id);
    }

    private View status() {
        // Each call lays the screen out again, so polling the status bar's visibility also keeps
        // the list's rows current.
        return laidOut(R.id.chat_status_layout);
    }

    @Test
    public void theChatsTabListsAConversationTheStandInHoldsAndDeletesItOnConfirm() throws Exception {
        // Account 2 writes before account 1 signs in, so the list gets the message from what the
        // server stored rather than as a live push.
        otherClient("bob-token", ChatServer.frame(PacketType.SEND_MESSAGE_VALUE, ChatProto.SendMessageRequest.newBuilder()
                .setLocalMessageId(1).setToUserId(1).setContent("Is the iPhone still there?").build()));
        openChats();
        RecyclerView list = home.findViewById(R.id.chat_list_view);
        // Waits for exactly one conversation and for the status bar to be gone; status() also lays
        // the list out, which gives getChildAt(0) its row.
        RestStandIn.await(() -> list.getAdapter().getItemCount() == 1 && status().getVisibility() == View.GONE);
        View row = list.getChildAt(0);
        assertEquals("Is the iPhone still there?", ((TextView) row.findViewById(R.id.chat_item_message)).getText().toString());

        // A long press asks to delete the conversation. After confirming and idling, both the
        // adapter and ConversationCache must have dropped the conversation with account 2.
        row.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(ConversationCache.getInstance().findItem(2));
    }

    @Test
    public void aLoginElsewhereAsksToReconnectAndRetryReconnects() throws Exception {
        openChats();
        RestStandIn.await(() -> status().getVisibility() == View.GONE);
        // A second login with the same token on another socket ends the home's chat session;
        // otherClient waits only for its own login answer.
        otherClient("alice-token");
        TextView text = home.findViewById(R.id.chat_status_text);
        RestStandIn.await(() -> status().getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.tip_tap_to_connect), text.getText().toString());

        // The status button reconnects the home, which the bar hiding again shows.
        home.findViewById(R.id.chat_status_button).performClick();
        RestStandIn.await(() -> status().getVisibility() == View.GONE);
    }

    @Test
    public void aTokenTheChatDoesNotKnowShowsTheSignInFailed() throws Exception {
        // The chat cannot log this token in, so the test skips openChats' wait on AuthCenter and
        // builds the home itself.
        AccountManager.getInstance().login(new Gson().fromJson(rest.server.find("accounts", 1), Account.class), "revoked-token");
        Robolectric.setupContentProvider(PicassoProvider.class);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        home.findViewById(R.id.chats_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = home.findViewById(R.id.chat_status_text);
        RestStandIn.await(() -> home.getString(R.string.chat_login_failed).equals(text.getText().toString()));
    }

    @Test
    public void theNotificationsRowOpensThemAndTheMenuDeletesAllChats() throws Exception {
        openChats();
        // the notifications screen puts the latest into the chats list
        ApiClient.getInstance().setToken("alice-token");
        Robolectric.buildActivity(NotificationActivity.class).setup();
        RecyclerView list = home.findViewById(R.id.chat_list_view);
        RestStandIn.await(() -> list.getAdapter().getItemCount() == 1);
        // The row is named with text_add_buddies rather than a user's name. A click on it starts
        // NotificationActivity, which is read back from the shadow's started intents.
        View row = ((RecyclerView) laidOut(R.id.chat_list_view)).getChildAt(0);
        assertEquals(home.getString(R.string.text_add_buddies), ((TextView) row.findViewById(R.id.chat_item_name)).getText().toString());
        row.performClick();
        assertEquals(NotificationActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        shadowOf(home).clickMenuItem(R.id.action_delete_all_chats);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmed delete-all, the adapter must hold no rows, the notifications row
        // included.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
