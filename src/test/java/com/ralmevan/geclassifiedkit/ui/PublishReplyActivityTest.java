/*
 * Checks the reply-publishing screen against the RestStandIn rule's server. Each test starts
 * logged in through Forum.logIn with the screen open on topic 2, then taps the Done menu item. It
 * then inspects either the server's replies table or a newly built TopicActivity. The @Before
 * method reads rest.server, so it relies on the rule having set up its server first. The @After
 * logout keeps that login from carrying into the next test.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PublishReplyActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();
    private PublishReplyActivity activity;

    @Before
    public void openTheReplyScreen() {
        Forum.logIn(rest.server, "alice");
        // setup() drives the activity through create, start and resume, so its views and menu
        // exist before any test taps Done.
        activity = Robolectric.buildActivity(PublishReplyActivity.class,
                PublishReplyActivity.newIntent(RuntimeEnvironment.getApplication(), Forum.topic(rest.server, 2))).setup().get();
    }

    @After
    public void logOut() {
        Forum.logOut();
    }

    @Test
    public void aPublishedReplyIsListedUnderTheTopic() throws Exception {
        ((EditText) activity.findViewById(R.id.publish_reply_input)).setText("Two months is usual here.");
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // The test waits for the screen to finish before opening the topic screen, so the new
        // reply is already stored when the topic loads.
        RestStandIn.await(activity::isFinishing);

        TopicActivity topic = Robolectric.buildActivity(TopicActivity.class,
                TopicActivity.newIntent(activity, Forum.topic(rest.server, 2))).setup().get();
        // Waiting for a non-empty list rather than a fixed size keeps the check independent of how
        // many seeded replies topic 2 has; the new reply is expected to be the last one shown.
        RestStandIn.await(() -> !topic.replies.isEmpty());
        List<String> shown = Forum.texts(topic.recyclerView, R.id.reply_content);
        assertEquals("Two months is usual here.", shown.get(shown.size() - 1));
    }

    @Test
    public void aSecondTapWhileTheReplyIsPostingSendsNothingMore() throws Exception {
        int replies = rest.server.table("replies").size();
        ((EditText) activity.findViewById(R.id.publish_reply_input)).setText("Two months is usual here.");
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // The second tap comes right after the first, before the test waits. A final count of
        // replies + 1 therefore shows that the second tap added no row.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        RestStandIn.await(activity::isFinishing);
        Thread.sleep(500); // time for a second post to arrive

        assertEquals(replies + 1, rest.server.table("replies").size());
    }

    @Test
    public void anEmptyReplyIsRefusedBeforeSending() throws Exception {
        int replies = rest.server.table("replies").size();
        // The input is left blank here, so Done must be refused locally.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // The sleep gives any request sent by mistake time to reach the server. Idling the main
        // looper then runs posted work, so ShadowToast can see the toast.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.reply_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.publish_reply_input).isShown());
        assertEquals(replies, rest.server.table("replies").size());
    }
}
