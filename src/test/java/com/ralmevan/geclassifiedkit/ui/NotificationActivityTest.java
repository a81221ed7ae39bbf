/*
 * Logs in seeded account 1, opens NotificationActivity, and checks the rows it shows and where
 * each tap leads. The list is laid out 2000 pixels tall so every row is a child view. The newest
 * row's text is also compared with what ConversationCache holds for item 1000. Rows 0 to 3 must
 * each start their own screen. AccountManager is a shared instance, so tearDown logs out to keep
 * the session from reaching later tests.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmevan.geappkit.webchatkit.store.ConversationCache;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J12: alice's notifications, newest first, each opening what it is about. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    @Rule public final RestStandIn rest = new RestStandIn();

    @After
    public void tearDown() {
        AccountManager.getInstance().logout();
    }

    @Test
    public void notificationsAreListedAndOpenTheirTargets() throws Exception {
        // Account 1 and its token go to both AccountManager and ApiClient, so the list loads that
        // account's notifications.
        AccountManager.getInstance().login(new Gson().fromJson(rest.server.find("accounts", 1), Account.class), "alice-token");
        ApiClient.getInstance().setToken("alice-token");
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.notification_recycler_view);
        // her five, and the loading row
        RestStandIn.await(() -> list.getAdapter().getItemCount() == 6);
        // 2000 pixels leaves room for all six rows, so getChildAt reaches row 4.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        assertEquals("bob started following you",
                ((TextView) list.getChildAt(0).findViewById(R.id.notification_text)).getText().toString());
        // the newest is mirrored into the chats list's notifications row
        assertEquals("bob started following you", ConversationCache.getInstance().findItem(1000).lastMessage);

        // These are the screens expected for rows 0 to 3, in list order. getNextStartedActivity
        // takes each recorded intent right after its click, so the intents do not get mixed up.
        String[] opens = {UserActivity.class.getName(), ReviewActivity.class.getName(),
                ClassifiedActivity.class.getName(), CategoryActivity.class.getName()};
        for (int row = 0; row < opens.length; row++) {
            list.getChildAt(row).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(opens[row], opened.getComponent().getClassName());
            // "bob started following you" opens bob's profile
            if (row == 0) assertEquals("bob: Galaxy S22", UserActivityTest.shownProfile(opened));
        }
        // a listing's picture opens its owner; the link opens the browser
        list.getChildAt(2).findViewById(R.id.notification_action).performClick();
        assertEquals(UserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Row 4 starts an intent whose data is a web address rather than an app screen.
        list.getChildAt(4).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/selling-tips", link.getDataString());
    }
}
