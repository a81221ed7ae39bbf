/*
 * Robolectric tests of the user profile screen, run against the in-process REST server of the
 * RestStandIn rule. shownProfile builds a UserActivity from any intent, waits for the user and its
 * listings, and returns the header name joined to the first listing's title. It is static and
 * package-visible, so other tests can call it. The first test opens a profile from a listing
 * page's seller row, follows and blocks that user, and checks the server's tables. The second
 * opens a profile by id after a chat has been started with that user.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmevan.geappkit.listingkit.ui.holder.StatsViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.UserHeaderViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.UserViewHolder;
import com.ralmevan.geappkit.webchatkit.model.User;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.ralmevan.geclassifiedkit.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import com.squareup.picasso.PicassoProvider;
import com.stfalcon.chatkit.messages.MessageInput;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh RestStandIn whose tables
     * the assertions read.
     */
    @Rule
    public final RestStandIn rest = new RestStandIn();

    /** What a started UserActivity shows once loaded: the name in its header and its first listing. */
    static String shownProfile(Intent started) throws InterruptedException {
        UserActivity activity = Robolectric.buildActivity(UserActivity.class, started).setup().get();
        // Loading is asynchronous, and reading classifieds.get(0) before any listing has arrived
        // would throw.
        RestStandIn.await(() -> activity.user != null && !activity.classifieds.isEmpty());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Adapter position 0 must be the header; the holder is null if that row has not been laid
        // out.
        UserHeaderViewHolder header = (UserHeaderViewHolder) list.findViewHolderForAdapterPosition(0);
        return header.nameView.getText() + ": " + activity.classifieds.get(0).title;
    }

    @Test
    public void aUserFollowedAndBlockedTheirListingsListed() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Signs in as account 2 and gives the API client the same token, so the follow and the
        // block are sent as that account.
        AccountManager.getInstance().login(new Gson().fromJson(rest.server.find("accounts", 2), Account.class), "bob-token");
        ApiClient.getInstance().setToken("bob-token");
        // alice's profile, from the seller row of her listing's page
        ClassifiedItem iphone = new ClassifiedItem();
        iphone.id = 1;
        // The item carries only an id and the seller, parsed from listing 1's user field; the wait
        // below covers the page's own loading of its detail.
        iphone.user = new Gson().fromJson(rest.server.find("classifieds", 1).get("user"), UserProfile.class);
        ClassifiedActivity listing = Robolectric.buildActivity(ClassifiedActivity.class,
                ClassifiedActivity.createIntent(RuntimeEnvironment.getApplication(), iphone)).setup().get();
        RestStandIn.await(() -> listing.detail != null);
        // A click on the seller row records an intent, which the next step replays, so the profile
        // opens exactly as the listing page asks.
        ClassifiedActivityTest.holder(ClassifiedActivityTest.layOut(listing.findViewById(R.id.recycler_view)),
                UserViewHolder.class).itemView.performClick();
        UserActivity activity = Robolectric.buildActivity(UserActivity.class,
                shadowOf(listing).getNextStartedActivity()).setup().get();
        RestStandIn.await(() -> activity.user != null && !activity.classifieds.isEmpty());
        List<String> titles = new ArrayList<>();
        for (ClassifiedItem item : activity.classifieds) titles.add(item.title);
        // The literal checks both the titles and their order, so any change in that seller's
        // listings or in their sorting fails it.
        assertEquals("[Galaxy Note 20, iPhone XR, Redmi Note 10, iPhone 12, 128 GB]", titles.toString());

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        String joined = ((UserHeaderViewHolder) list.findViewHolderForAdapterPosition(0)).dateView.getText().toString();
        // The join date is relative to the clock, so only its shape is checked: "Joined last week"
        // and "Joined 3 months ago" both match.
        assertTrue(joined, joined.matches("Joined (last \\w+|\\d+ \\w+ ago)"));
        StatsViewHolder stats = (StatsViewHolder) list.findViewHolderForAdapterPosition(2);
        stats.followButton.performClick();
        RestStandIn.await(() -> activity.user.followingStatus);
        // The count covers the whole followships table, not just the row the follow added.
        assertEquals(2, rest.server.table("followships").size());
        // Moving the main looper on by a second lets delayed UI updates run, and the holder is
        // fetched again because rebinding may have replaced it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        stats = (StatsViewHolder) list.findViewHolderForAdapterPosition(2);
        assertEquals("Following", stats.followButton.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_block);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RestStandIn.await(() -> activity.user.blockingStatus);
        assertEquals(1, rest.server.table("blockships").size());
        // onCreateOptionsMenu fills a fresh menu from the state after the block, so finding the
        // unblock item shows that the menu has switched.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_unblock));
    }

    @Test
    public void theProfileOfAUserWithoutAvatarOnceWrittenToOpens() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Forum.logIn(rest.server, "alice");
        // alice writes to bob, who has no avatar: the chat keeps him and the conversation
        User bob = new User();
        bob.userId = 2;
        bob.username = "bob";
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.newIntent(RuntimeEnvironment.getApplication(), bob)).setup();
        MessageInput input = chat.get().findViewById(R.id.chat_message_input);
        input.getInputEditText().setText("Hello");
        // Sending the message keeps the conversation with user 2, and destroy runs the chat
        // screen's teardown before the profile opens.
        input.getButton().performClick();
        chat.destroy();

        UserActivity activity = Robolectric.buildActivity(UserActivity.class,
                UserActivity.newIntent(RuntimeEnvironment.getApplication(), 2)).setup().get();
        RestStandIn.await(() -> activity.user != null);
        assertEquals("bob", activity.user.username);
        // Logs out so that the AccountManager singleton carries no session into later tests.
        AccountManager.getInstance().logout();
    }
}
