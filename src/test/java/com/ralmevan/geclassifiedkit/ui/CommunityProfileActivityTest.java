/*
 * Robolectric tests drive CommunityProfileActivity against the server run by RestStandIn, logged
 * in as alice, who first favourites topic 2 through ApiClient and waits for the callback. The
 * profile's rows 1, 2 and 3 are tapped in turn; open() checks which screen each starts and builds
 * it. Each screen's list is compared, sorted, with the matching fields from the server's rows
 * written by user 1, so the order on screen does not matter.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.api.ApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunityProfileActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void myTopicsRepliesAndFavouriteTopicsAreListed() throws Exception {
        Forum.logIn(rest.server, "alice");
        // The reference stays null until the callback runs, so the wait ends on any answer, true
        // or false.
        AtomicReference<Boolean> favorited = new AtomicReference<>();
        ApiClient.getInstance().favoriteTopic(2, favorited::set);
        RestStandIn.await(() -> favorited.get() != null);
        CommunityProfileActivity profile = Robolectric.buildActivity(CommunityProfileActivity.class).setup().get();

        TopicsActivity topics = open(profile, 1, TopicsActivity.class);
        RestStandIn.await(() -> !topics.topics.isEmpty());
        assertEquals(mine("topics", "title"), sorted(Forum.texts(topics.recyclerView, R.id.topic_title)));

        RepliesActivity replies = open(profile, 2, RepliesActivity.class);
        RestStandIn.await(() -> !replies.replies.isEmpty());
        assertEquals(mine("replies", "content"), sorted(Forum.texts(replies.recyclerView, R.id.reply_content)));
        // Tapping a reply starts a topic screen, whose simple_topic extra holds the reply's topic
        // id.
        replies.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        String topic = shadowOf(replies).getNextStartedActivity().getStringExtra("co.ralmevan.assistant.simple_topic");
        assertEquals(replies.replies.get(0).topicId, new Gson().fromJson(topic, Topic.class).id);

        FavoriteTopicsActivity favorites = open(profile, 3, FavoriteTopicsActivity.class);
        RestStandIn.await(() -> !favorites.items.isEmpty());
        assertEquals(Collections.singletonList(rest.server.find("topics", 2).get("title").getAsString()),
                Forum.texts(favorites.recyclerView, R.id.topic_title));
    }

    /** Taps the profile's row at that position and starts the screen it asks for. */
    private static <T extends Activity> T open(CommunityProfileActivity profile, int row, Class<T> screen) {
        RecyclerView list = profile.findViewById(R.id.profile_list_view);
        // Its return value is ignored; the call comes before the lookup, which only finds a holder
        // for a row that has been laid out.
        Forum.texts(list, R.id.icon_row_text);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        // The started screen is checked before it is built, so tapping a wrong row fails here with
        // both class names.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** That field of the stand-in's rows written by the signed-in account (alice, 1), sorted. */
    private List<String> mine(String table, String field) {
        List<String> values = new ArrayList<>();
        for (JsonElement row : rest.server.table(table)) {
            JsonObject object = row.getAsJsonObject();
            // Only rows with user_id 1, the signed-in account, are kept.
            if (object.get("user_id").getAsInt() == 1) values.add(object.get(field).getAsString());
        }
        return sorted(values);
    }

    private static List<String> sorted(List<String> values) {
        // The list is sorted in place and the same list is returned, so the caller's list is
        // changed.
        Collections.sort(values);
        return values;
    }
}
