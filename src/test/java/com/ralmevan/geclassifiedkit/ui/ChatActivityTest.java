/*
 * Robolectric tests drive ChatActivity against the server run by the RestStandIn rule, whose chat
 * WebSocket sits at /chat/ under the same host. setUp logs alice in through AccountManager and
 * waits until AuthCenter reports it. Each test opens the screen through open(), which keeps the
 * controller so tearDown can destroy it, log out and close bob's socket when one was opened. In
 * the first test bob is a raw OkHttp WebSocket: its listener records each message event addressed
 * to him in toBob, and the test thread polls that list. The helpers lay MessagesList out and then
 * search its rows for text or a decoded picture.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.ralmevan.geappkit.webchatkit.center.AuthCenter;
import com.ralmevan.geappkit.webchatkit.database.ChatDatabase;
import com.ralmevan.geappkit.webchatkit.model.User;
import com.ralmevan.geappkit.webchatkit.protocol.ChatMessageType;
import com.ralmevan.geappkit.webchatkit.response.ImageResponse;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto.PacketType;
import com.ralmevan.geappkit.webchatkit.store.ConversationCache;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.chat.ChatServer;

/** J22: alice (1), logged in as the login screen does, chats with bob (2), whose client is a plain WebSocket. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Gives each test rest.server, whose tables ("accounts", "images") and url() the tests read
     * and write.
     */
    @Rule public final RestStandIn rest = new RestStandIn();

    /**
     * Written from OkHttp's listener thread and read by the test thread inside await, so it uses a
     * list that tolerates concurrent reads and writes.
     */
    private final List<ChatProto.Message> toBob = new CopyOnWriteArrayList<>();
    /**
     * Stays null in tests that never connect bob, which is why tearDown checks it before closing.
     */
    private WebSocket bob;
    /**
     * Replaced on every open(), so tearDown destroys only the screen opened last.
     */
    private ActivityController<ChatActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The first row of the accounts table is parsed into the Account that the login screen
        // would hand over.
        Account alice = new Gson().fromJson(rest.server.table("accounts").get(0), Account.class);
        AccountManager.getInstance().login(alice, "alice-token");
        // Login completes asynchronously, so the test waits until AuthCenter reports loggedIn
        // before any chat traffic.
        RestStandIn.await(() -> AuthCenter.getInstance().loggedIn);
    }

    @After
    public void tearDown() {
        controller.destroy();
        AccountManager.getInstance().logout();
        // Code 1000 is the WebSocket close code for a normal closure.
        if (bob != null) bob.close(1000, null);
    }

    private ChatActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and making it visible, so its
        // views exist when the method returns.
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        return controller.get();
    }

    private static User bobUser() {
        User user = new User();
        user.userId = 2;
        user.username = "bob";
        return user;
    }

    /** Lays the list out and tells whether one of its rows shows text. */
    private static boolean shows(MessagesList list, String text) {
        // MessagesList lays out no rows until it is measured and laid out; 4000 px of height makes
        // room for every row of these short chats.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        ArrayList<View> found = new ArrayList<>();
        // TextView matches a case-insensitive substring, so "Sending" would also match
        // "sending..." in any row.
        list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Whether a row of the laid out list shows a picture (not the placeholder). */
    private static boolean showsPicture(MessagesList list) {
        // Only laid-out children are visited, so this must follow a shows() call on the same list;
        // the test always calls it afterwards.
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView image = list.getChildAt(i).findViewById(R.id.message_image_view);
            if (image != null && image.getDrawable() instanceof BitmapDrawable) return true;
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the images are decoded for real, as the app's start decodes them
    public void textAndImageGoToTheOtherAndTheirAnswerShows() throws Exception {
        // A one-slot array lets the anonymous listener set the flag that the test thread polls.
        boolean[] bobIn = {false};
        bob = new OkHttpClient().newWebSocket(new Request.Builder()
                .url(rest.server.url().replace("http:", "ws:") + "/chat/").build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                try {
                    // Frames carry the packet type at byte 4, and the protobuf body begins at
                    // offset 12, which is where parseFrom is pointed.
                    if (bytes.getByte(4) == PacketType.LOGIN_VALUE) bobIn[0] = true;
                    if (bytes.getByte(4) == PacketType.MESSAGE_EVENT_VALUE) {
                        toBob.add(ChatProto.MessageEvent.parseFrom(bytes.substring(12).toByteArray()).getMessage());
                    }
                } catch (java.io.IOException e) {
                    // A body that fails to parse is rethrown unchecked, because onMessage cannot
                    // throw IOException.
                    throw new AssertionError(e);
                }
            }
        });
        // Bob logs in over his own socket, and the wait for the LOGIN packet coming back ensures
        // he is logged in before alice writes.
        bob.send(ChatServer.frame(PacketType.LOGIN_VALUE, ChatProto.LoginRequest.newBuilder().setAccount("bob-token").build()));
        RestStandIn.await(() -> bobIn[0]);

        // newIntent with user 2 opens alice's conversation with bob.
        ChatActivity activity = open(ChatActivity.newIntent(RuntimeEnvironment.getApplication(), bobUser()));
        MessageInput input = activity.findViewById(R.id.chat_message_input);
        input.getInputEditText().setText("Is it still for sale?");
        input.getButton().performClick();

        // an image from the picker
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x30 bitmap is encoded to PNG in memory; PNG is lossless, so the quality of 100 has
        // no effect.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // The supplier builds a new stream for every call, so the activity can open the URI more
        // than once.
        resolver.registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        // Any query on the URI gets a cursor with no rows, and close() is made a no-op so closing
        // it does nothing.
        resolver.setCursor(picked, new BaseCursor() {
            @Override public int getCount() { return 0; }
            @Override public void close() {}
        });
        input.getAttachmentButton().performClick();
        // The attachment button has to start a picker for result with ACTION_GET_CONTENT;
        // receiveResult then feeds the picked URI back as if the user had chosen it.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // Bob receives the text first and the image second, and the assertions below check that
        // order.
        RestStandIn.await(() -> toBob.size() == 2);
        assertEquals("Is it still for sale?", toBob.get(0).getText());
        assertEquals(ChatMessageType.ChatMessageTypeImage.mValue, toBob.get(1).getType());
        ImageResponse image = ImageResponse.fromJson(toBob.get(1).getText());
        // This is the first upload of the test, so the image gets id 1, and its JSON body must
        // carry a non-empty thumbnail.
        assertEquals(1, image.imageId);
        assertTrue(image.thumbnail.length() > 0);

        // Bob answers user 1 with a SEND_MESSAGE_VALUE packet that carries his own local id of 1.
        bob.send(ChatServer.frame(PacketType.SEND_MESSAGE_VALUE, ChatProto.SendMessageRequest.newBuilder()
                .setLocalMessageId(1).setToUserId(1).setContent("Yes, it is.").build()));
        MessagesList list = activity.findViewById(R.id.chat_messages_list);
        RestStandIn.await(() -> shows(list, "Yes, it is."));
        // the two sent bubbles were replaced by the server's copies, not added again
        assertEquals(3, list.getAdapter().getItemCount());
        // queryMessages(2) reads the stored conversation with user 2 in order, so index 2 is bob's
        // reply and its sender is 2.
        List<ChatProto.Message> stored = ChatDatabase.getInstance().queryMessages(2);
        assertEquals(3, stored.size());
        assertEquals("Yes, it is.", stored.get(2).getText());
        assertEquals(2, stored.get(2).getFromUserId());
        // once acked, the sent image's bubble shows the picture and no longer "Sending"
        assertFalse(shows(list, "Sending"));
        assertTrue(showsPicture(list));

        // the chat, closed and opened again, lists the image
        controller.destroy();
        MessagesList reopened = open(ChatActivity.newIntent(RuntimeEnvironment.getApplication(), bobUser()))
                .findViewById(R.id.chat_messages_list);
        // The reopened list has to show both the reply and the decoded image, which the new screen
        // can only get from stored data and the server.
        RestStandIn.await(() -> shows(reopened, "Yes, it is.") && showsPicture(reopened));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBigPhotoFromAFileGoesOutScaledToTheChatsSize() throws Exception {
        // a file URI, for which the resolver has no cursor, of a photo 1.9 times the chat's 1280 px side
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // The PNG is written into the app's cache directory so that Uri.fromFile gives a file:
        // URI, not a content one.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The photo is 2432x1200, which is 1.9 times the 1280 px side that the comment above
            // gives for the chat.
            Bitmap.createBitmap(2432, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChatActivity activity = open(ChatActivity.newIntent(RuntimeEnvironment.getApplication(), bobUser()));
        ((MessageInput) activity.findViewById(R.id.chat_message_input)).getAttachmentButton().performClick();
        // The picker intent is taken from the started-for-result queue and answered with the
        // file's URI.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // One row in the images table means the upload has finished, so the stored file can be
        // fetched.
        RestStandIn.await(() -> rest.server.table("images").size() == 1);
        // The upload is image 1, so its bytes are fetched synchronously from /media/images/1.jpg.
        byte[] sent = new OkHttpClient().newCall(new Request.Builder().url(rest.server.url() + "/media/images/1.jpg").build())
                .execute().body().bytes();
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeByteArray fills only outWidth and outHeight and
        // allocates no pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(sent, 0, sent.length, size);
        // 2432 / 2 = 1216 and 1200 / 2 = 600, so the expected image is exactly half the photo on
        // each side, with the long side below 1280. Comparing one string shows both numbers when
        // it fails.
        assertEquals("1216x600", size.outWidth + "x" + size.outHeight);
    }

    @Test
    public void aListingOfferShowsItsPriceFormatted() {
        // The three-argument newIntent passes the listing, which enables the offer menu item; its
        // price of 1200 and currency "RM" seed the offer screen.
        ClassifiedItem classified = new ClassifiedItem();
        classified.title = "Honda Civic";
        classified.price = 1200;
        classified.currency = "RM";
        ChatActivity activity = open(ChatActivity.newIntent(RuntimeEnvironment.getApplication(), bobUser(), classified));
        shadowOf(activity).clickMenuItem(R.id.menu_item_offer);
        ShadowActivity.IntentForResult offer = shadowOf(activity).getNextStartedActivityForResult();

        // The offer screen is built from the exact intent that the chat started for result, so it
        // receives the same listing.
        ListingOfferActivity offerScreen = Robolectric.buildActivity(ListingOfferActivity.class, offer.intent).setup().get();
        EditText price = offerScreen.findViewById(R.id.listing_offer_edit_text);
        // The seeded price gets the currency prefix and a thousands separator: 1200 becomes
        // "RM1,200".
        assertEquals("RM1,200", price.getText().toString());
        price.setText(".");
        // A lone decimal point gets a leading zero after the prefix: "." becomes "RM0.".
        assertEquals("RM0.", price.getText().toString());
        price.setText("RM1,2345");
        price.append(".5");
        // Grouping is redone on the digits after each edit: "RM1,2345" holds 12345 and becomes
        // "RM12,345"; appending ".5" then gives "RM12,345.5".
        assertEquals("RM12,345.5", price.getText().toString());
        shadowOf(offerScreen).clickMenuItem(R.id.menu_item_submit);
        // The offer screen's result intent is handed back to the chat as its onActivityResult
        // data.
        shadowOf(activity).receiveResult(offer.intent, Activity.RESULT_OK, shadowOf(offerScreen).getResultIntent());

        MessagesList list = activity.findViewById(R.id.chat_messages_list);
        assertTrue(shows(list, "Honda Civic"));
        assertTrue(shows(list, "RM12,345.5"));
        // the conversation list shows a label, not the offer's JSON
        assertEquals("[Offer]", ConversationCache.getInstance().findItem(2).lastMessage);
    }
}
