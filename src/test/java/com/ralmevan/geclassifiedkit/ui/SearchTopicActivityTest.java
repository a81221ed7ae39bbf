/*
 * Checks topic search from end to end. A query typed with surrounding spaces is trimmed and saved
 * in SearchHistory, both in memory and in shared preferences. It then opens a result screen whose
 * topics must match the server's. Finally the history list on the search screen is cleared through
 * its confirmation dialog, which must empty both stores. SearchHistory is a shared instance, so
 * the test clears it first to keep rows from earlier runs out of the counts.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.manager.SearchHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTopicActivityTest {
    /**
     * The preferences key under which SearchHistory stores its set of queries; the test reads it
     * directly to see what was persisted.
     */
    private static final String HISTORY_KEY = "co.ralmevan.assistant.search_topic_history";

    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void aSearchFindsTheMatchingTopicsAndIsKeptInHistoryUntilClearedOnConfirm() throws Exception {
        SearchHistory history = SearchHistory.getInstance();
        history.history.clear();
        SearchTopicActivity search = Robolectric.buildActivity(SearchTopicActivity.class).setup().get();
        search.searchEditText.setText(" Room ");
        // Sending the search editor action is what submits the query, as the keyboard's search key
        // would.
        search.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(Collections.singletonList("Room"), history.history);
        assertEquals(Collections.singleton("Room"), history.preferences.getStringSet(HISTORY_KEY, null));
        SearchTopicResultActivity results = Robolectric.buildActivity(SearchTopicResultActivity.class, intent).setup().get();
        RestStandIn.await(() -> !results.results.isEmpty());
        // Expected titles come from the server's topics table, using a case-insensitive match on
        // the title and content joined. The check therefore follows whatever data is seeded.
        List<String> expected = new ArrayList<>();
        for (JsonElement row : rest.server.table("topics")) {
            JsonObject topic = row.getAsJsonObject();
            String text = topic.get("title").getAsString() + " " + topic.get("content").getAsString();
            if (text.toLowerCase(Locale.ROOT).contains("room")) expected.add(topic.get("title").getAsString());
        }
        List<String> shown = Forum.texts(results.recyclerView, R.id.topic_title);
        // Both lists are sorted because only membership is compared, not the order the server
        // returns.
        Collections.sort(expected);
        Collections.sort(shown);
        assertEquals(expected, shown);

        // header, the query, a divider, "clear": the clear row asks first
        shadowOf(Looper.getMainLooper()).idle();
        // The count is taken after idling, so adapter updates posted to the main looper are
        // reflected.
        assertEquals(4, search.recyclerView.getAdapter().getItemCount());
        Forum.texts(search.recyclerView, R.id.history_item_text);
        // Position 3 is the clear row. Clicking it only opens the dialog; the positive button does
        // the clearing.
        search.recyclerView.findViewHolderForAdapterPosition(3).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, search.recyclerView.getAdapter().getItemCount());
        // Null, the default passed in, shows the key was removed rather than left holding an empty
        // set.
        assertNull(history.preferences.getStringSet(HISTORY_KEY, null));
    }
}
