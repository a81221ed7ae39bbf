/*
 * Tests the topic screen against the rule's server: liking and favouriting a topic, and loading a
 * second page of replies. open() builds the screen and waits until both the topic detail and the
 * first replies are present, so every test starts from a loaded screen. menu() builds a fresh menu
 * on each call, which is how the tests see menu items change after the favourite state flips. The
 * @After logout clears the login made by the test that signs in.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.rest.CommunityArea;

@RunWith(RobolectricTestRunner.class)
public class TopicActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @After
    public void logOut() {
        Forum.logOut();
    }

    /**
     * Waits on both fields, so neither is still empty when the test starts acting on the screen.
     */
    private TopicActivity open(int topicId) throws Exception {
        TopicActivity activity = Robolectric.buildActivity(TopicActivity.class,
                TopicActivity.newIntent(org.robolectric.RuntimeEnvironment.getApplication(), Forum.topic(rest.server, topicId))).setup().get();
        RestStandIn.await(() -> activity.topicDetail != null && !activity.replies.isEmpty());
        return activity;
    }

    /** The options menu the screen makes now. */
    private static Menu menu(TopicActivity activity) {
        // The MenuBuilder is separate from the activity's own menu. Passing it to
        // onCreateOptionsMenu shows what the screen would offer in its current state.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Counts the rows of the named table whose topic_id equals topicId, through
     * CommunityArea.count.
     */
    private int count(String table, int topicId) {
        return CommunityArea.count(rest.server.table(table), "topic_id", topicId);
    }

    @Test
    public void aTopicIsLikedAndFavourited() throws Exception {
        Forum.logIn(rest.server, "alice");
        TopicActivity activity = open(1);
        // The like count is read before acting, so the checks are relative to whatever is seeded.
        int likes = count("topic_likes", 1);
        Menu menu = menu(activity);
        assertNotNull(menu.findItem(R.id.action_favorite));

        shadowOf(activity).clickMenuItem(R.id.action_like);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RestStandIn.await(() -> activity.topicDetail.likeCount == likes + 1);
        assertEquals(likes + 1, count("topic_likes", 1));
        // The header's like-count text is checked as well as the model, to show the view was
        // rebound with the new value.
        assertEquals(String.valueOf(likes + 1), Forum.texts(activity.recyclerView, R.id.topic_header_like_count).get(0));

        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        RestStandIn.await(() -> activity.topicDetail.favorited);
        assertEquals(1, count("topic_favorites", 1));
        // The menu is rebuilt after the favourite succeeds, and the unfavourite item must now
        // replace the favourite item.
        menu = menu(activity);
        assertNotNull(menu.findItem(R.id.action_unfavorite));
        assertNull(menu.findItem(R.id.action_favorite));
    }

    @Test
    public void aSecondPageOfRepliesIsAppendedToTheFirst() throws Exception {
        TopicActivity activity = open(1);
        // The first page holds ten replies.
        assertEquals(10, activity.replies.size());

        activity.recyclerView.scrollBy(0, 100000);
        RestStandIn.await(() -> activity.replies.size() > 10);
        assertEquals(count("replies", 1), activity.replies.size());
        for (int i = 0; i < activity.replies.size(); i++) {
            // Each position must match the same position in the whole replies table. This relies
            // on topic 1's replies coming first in that table, in display order.
            assertEquals(rest.server.table("replies").get(i).getAsJsonObject().get("id").getAsInt(), activity.replies.get(i).id);
        }
    }
}
