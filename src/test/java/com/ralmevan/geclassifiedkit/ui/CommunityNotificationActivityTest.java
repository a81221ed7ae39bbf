package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralmevan.geappkit.community.model.CommunityNotification;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geappkit.webchatkit.cache.ChatCache;
import com.ralmevan.geappkit.webchatkit.store.ConversationCache;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;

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
        ChatCache.openForUser(1);
        CommunityNotificationActivity screen = Robolectric.buildActivity(CommunityNotificationActivity.class).setup().get();
        RestStandIn.await(() -> !screen.notifications.isEmpty());

        // bob's replies to alice's topic, the latest first, then his like of it
        List<String> replies = new ArrayList<>();
        for (JsonElement row : rest.server.table("replies")) {
            JsonObject reply = row.getAsJsonObject();
            int topicAuthor = rest.server.find("topics", reply.get("topic_id").getAsInt()).get("user_id").getAsInt();
            if (topicAuthor == 1 && reply.get("user_id").getAsInt() != 1) replies.add(0, reply.get("content").getAsString());
        }
        List<String> shown = Forum.texts(screen.recyclerView, R.id.notification_reply_text);
        assertEquals(replies, shown.subList(0, replies.size()));
        assertEquals(replies.size() + 1, screen.notifications.size());
        CommunityNotification latest = screen.notifications.get(0);
        assertEquals(latest.message, ConversationCache.getInstance().findItem(1001).path);

        screen.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        String topic = shadowOf(screen).getNextStartedActivity().getStringExtra("co.ralmevan.assistant.simple_topic");
        assertEquals(latest.reply.topic.id, new Gson().fromJson(topic, Topic.class).id);
    }
}
