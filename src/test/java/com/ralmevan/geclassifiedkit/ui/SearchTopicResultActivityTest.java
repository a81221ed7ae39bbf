/*
 * Checks paging of topic search results. Fifteen extra topics matching the query are added to the
 * server. The first load must show ten of them, and scrolling far down must bring in the remaining
 * five, newest first.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geclassifiedkit.RestStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTopicResultActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void scrollingToTheEndAppendsTheNextPageAfterTheFirst() throws Exception {
        JsonArray topics = rest.server.table("topics");
        List<Integer> newestFirst = new ArrayList<>();
        for (int i = 1; i <= 15; i++) {
            // Each extra topic copies the first seeded one, so it has every field a topic row
            // carries. It then gets its own id, a title containing the query and a creation day of
            // i, so later ones are newer.
            JsonObject topic = topics.get(0).getAsJsonObject().deepCopy();
            topic.addProperty("id", 100 + i);
            topic.addProperty("title", "Paging " + i);
            topic.addProperty("created_at", String.format("2027-01-%02dT00:00:00Z", i));
            topics.add(topic);
            // Inserting at index 0 builds the expected newest-first order: 115 down to 101.
            newestFirst.add(0, 100 + i);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchTopicResultActivity.class)
                .putExtra("co.ralmevan.assistant.query", "paging");
        SearchTopicResultActivity screen = Robolectric.buildActivity(SearchTopicResultActivity.class, intent).setup().get();
        // Ten is the first page size this test expects.
        RestStandIn.await(() -> screen.results.size() == 10);

        // A scroll far longer than the list reaches its end, which triggers the next page load.
        screen.recyclerView.scrollBy(0, 100_000);
        RestStandIn.await(() -> screen.results.size() == 15);
        List<Integer> shown = new ArrayList<>();
        for (Topic topic : screen.results) shown.add(topic.id);
        assertEquals(newestFirst, shown);
    }
}
