/*
 * Opens NodesActivity and checks that its first section title and first node name come from the
 * server's first sections row. It then taps that node and checks NodeActivity. That screen must
 * title itself with the node's name and list exactly the topics whose node_id is the node's id.
 * Forum.texts reads what the lists show. Both sides are sorted, so only the set of titles is
 * compared, not their order.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralmevan.geappkit.node.view.holder.NodeViewHolder;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.manager.SectionCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NodesActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void tappingANodeListsThatNodesTopics() throws Exception {
        // SectionCache is a shared instance. Clearing its sections keeps an earlier test's
        // sections out of this one.
        SectionCache.getInstance().sections = null;
        NodesActivity nodes = Robolectric.buildActivity(NodesActivity.class).setup().get();
        // The wait ends once the adapter reports any item.
        RestStandIn.await(() -> nodes.recyclerView.getAdapter().getItemCount() > 0);
        JsonObject section = rest.server.table("sections").get(0).getAsJsonObject();
        JsonObject node = section.getAsJsonArray("nodes").get(0).getAsJsonObject();
        assertEquals(section.get("title").getAsString(), Forum.texts(nodes.recyclerView, R.id.section_title).get(0));

        assertEquals(node.get("name").getAsString(), Forum.texts(nodes.recyclerView, R.id.node_first_name).get(0));
        ((NodeViewHolder) nodes.recyclerView.findViewHolderForAdapterPosition(1)).firstLayout.performClick();
        Intent next = shadowOf(nodes).getNextStartedActivity();
        // Robolectric only records the started intent, so NodeActivity is built from it by hand.
        NodeActivity topics = Robolectric.buildActivity(NodeActivity.class, next).setup().get();
        // Topics arrive asynchronously, so the test waits for the list to fill before reading it.
        RestStandIn.await(() -> !topics.topics.isEmpty());

        List<String> expected = new ArrayList<>();
        for (JsonElement topic : rest.server.table("topics")) {
            // node_id and the node's id are compared as JSON elements, so both must have the same
            // JSON form.
            if (topic.getAsJsonObject().get("node_id").equals(node.get("id"))) expected.add(topic.getAsJsonObject().get("title").getAsString());
        }
        assertEquals(node.get("name").getAsString(), topics.getTitle().toString());
        List<String> shown = Forum.texts(topics.recyclerView, R.id.topic_title);
        Collections.sort(expected);
        Collections.sort(shown);
        assertEquals(expected, shown);
    }
}
