/*
 * Robolectric tests drive CommunityNotificationActivity against the server run by RestStandIn,
 * logged in as alice through Forum.logIn, with ChatCache opened for user 1 first. After
 * notifications load, the test derives the expected rows from the replies and topics tables and
 * compares them with the texts Forum.texts reads off the list. The second test takes a topic and a
 * reply down, then checks that their notifications are still listed but that none of their taps
 * starts a screen.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralmevan.geappkit.community.model.CommunityNotification;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geappkit.community.ui.holder.TopicNotificationViewHolder;
import com.ralmevan.geappkit.webchatkit.cache.ChatCache;
import com.ralmevan.geappkit.webchatkit.store.ConversationCache;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.manager.AccountManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunityNotificationActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void othersRepliesAndLikesAreListedAndOpenTheirTopic() throws Exception {
        Forum.logIn(rest.server, "alice");
        // The cache for user 1 is opened before the screen, because the latest notification is
        // read back from ConversationCache item 1001.
        ChatCache.openForUser(1);
        CommunityNotificationActivity screen = Robolectric.buildActivity(CommunityNotificationActivity.class).setup().get();
        RestStandIn.await(() -> !screen.notifications.isEmpty());

        // bob's replies to alice's topic, the latest first, then his like of it
        List<String> replies = new ArrayList<>();
        // Only replies to topics written by user 1 and sent by someone else are kept; inserting
        // each at index 0 reverses table order, so rows A, B, C give C, B, A.
        for (JsonElement row : rest.server.table("replies")) {
            JsonObject reply = row.getAsJsonObject();
            int topicAuthor = rest.server.find("topics", reply.get("topic_id").getAsInt()).get("user_id").getAsInt();
            if (topicAuthor == 1 && reply.get("user_id").getAsInt() != 1) replies.add(0, reply.get("content").getAsString());
        }
        List<String> shown = Forum.texts(screen.recyclerView, R.id.notification_reply_text);
        // Only the first replies.size() rows are compared; the one extra notification checked on
        // the next line is the like.
        assertEquals(replies, shown.subList(0, replies.size()));
        assertEquals(replies.size() + 1, screen.notifications.size());
        CommunityNotification latest = screen.notifications.get(0);
        assertEquals(latest.message, ConversationCache.getInstance().findItem(1001).lastMessage);
        assertEquals(1, AccountManager.getInstance().account.cityId); // alice's city is kept

        screen.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping the top row starts a topic screen whose simple_topic extra, parsed as JSON,
        // carries the latest reply's topic id.
        String topic = shadowOf(screen).getNextStartedActivity().getStringExtra("co.ralmevan.assistant.simple_topic");
        assertEquals(latest.reply.topic.id, new Gson().fromJson(topic, Topic.class).id);
    }

    @Test
    public void aNotificationWhoseTopicOrReplyWasTakenDownIsListedAndItsTapsOpenNothing() throws Exception {
        Forum.logIn(rest.server, "alice");
        ChatCache.openForUser(1);
        // Topic 5 by user 2 is added already deleted, and reply 11 is then marked deleted on the
        // server.
        JsonObject topic = new JsonObject(); // bob mentions alice in a topic that is then taken down
        topic.addProperty("id", 5);
        topic.addProperty("node_id", 1);
        topic.addProperty("user_id", 2);
        topic.addProperty("title", "Flatmates wanted");
        topic.addProperty("content", "@alice are you still looking?");
        topic.addProperty("created_at", "2026-11-07T08:00:00Z");
        topic.addProperty("view_count", 0);
        topic.addProperty("deleted", true);
        rest.server.table("topics").add(topic);
        rest.server.find("replies", 11).addProperty("deleted", true); // bob's reply to alice's topic
        CommunityNotificationActivity screen = Robolectric.buildActivity(CommunityNotificationActivity.class).setup().get();
        RestStandIn.await(() -> !screen.notifications.isEmpty());

        List<String> messages = new ArrayList<>();
        for (CommunityNotification notification : screen.notifications) messages.add(notification.message);
        // Every notification, taken down or not, still shows its message in list order.
        assertEquals(messages, Forum.texts(screen.recyclerView, R.id.notification_message));
        int takenDown = 0;
        for (int i = 0; i < screen.notifications.size(); i++) {
            CommunityNotification notification = screen.notifications.get(i);
            // A row is skipped when its type is 0 and its topic exists, or when its type is
            // neither 0 nor 2, or when its type is 2 and its reply exists; only type 0 with no
            // topic and type 2 with no reply are counted.
            if (notification.type == 0 ? notification.topic != null : notification.type != 2 || notification.reply != null) continue;
            takenDown++;
            TopicNotificationViewHolder row = (TopicNotificationViewHolder) screen.recyclerView.findViewHolderForAdapterPosition(i);
            row.itemView.performClick();
            row.userArea.performClick();
            row.replyButton.performClick();
            // None of the row, user and reply taps may start a screen; the notification's message
            // labels the failure.
            assertNull(notification.message, shadowOf(screen).getNextStartedActivity());
        }
        assertEquals(2, takenDown); // the topic mention (type 0) and the reply (type 2)
    }
}
