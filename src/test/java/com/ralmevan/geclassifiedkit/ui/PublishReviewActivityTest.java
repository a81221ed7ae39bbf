/*
 * Drives the review form twice for the same pair of accounts, to show that a second review
 * replaces the first instead of adding a row. The test logs in account 2 directly through the
 * AccountManager and ApiClient singletons, so the form's requests carry that token. review() opens
 * the form for user 1, and bobsReviewOfAlice() reads the server's reviews table to check what was
 * stored.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublishReviewActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void aReviewIsWrittenThenUpdated() throws Exception {
        // The test sets both the account and the token, so the app's account state and its request
        // token agree before any form opens.
        AccountManager.getInstance().login(new Gson().fromJson(rest.server.find("accounts", 2), Account.class), "bob-token");
        ApiClient.getInstance().setToken("bob-token");

        review(4, "Friendly, the phone was as shown.", "");
        // The first stored row is kept so the later check can compare ids: the same id after the
        // second review means the row was updated, not duplicated.
        JsonObject written = bobsReviewOfAlice();
        assertEquals(4, written.get("rating").getAsInt());

        review(5, "Friendly and quick.", "Friendly, the phone was as shown.");
        assertEquals(written.get("id"), bobsReviewOfAlice().get("id"));
        assertEquals(5, bobsReviewOfAlice().get("rating").getAsInt());
        assertEquals("Friendly and quick.", bobsReviewOfAlice().get("content").getAsString());
    }

    /** Opens the form for alice, checks what it shows of bob's review, rates, writes, and taps Done. */
    private void review(int stars, String text, String shown) throws Exception {
        PublishReviewActivity activity = Robolectric.buildActivity(PublishReviewActivity.class,
                PublishReviewActivity.createIntent(RuntimeEnvironment.getApplication(), 1, null)).setup().get();
        // The content area is awaited as visible before the input is read. The check then sees
        // what the form loaded: an empty string on the first pass and the first review's text on
        // the second.
        RestStandIn.await(() -> activity.findViewById(R.id.publish_review_content).getVisibility() == View.VISIBLE);
        EditText input = activity.findViewById(R.id.publish_review_input);
        assertEquals(shown, input.getText().toString());

        ((RatingBar) activity.findViewById(R.id.publish_review_rating_bar)).setRating(stars);
        input.setText(text);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        RestStandIn.await(activity::isFinishing);
    }

    /**
     * Scans every review instead of stopping at the first match, so a second matching row fails
     * the test. It returns null when there is none, which makes the callers' get calls throw.
     */
    private JsonObject bobsReviewOfAlice() {
        JsonObject found = null;
        for (JsonElement review : rest.server.table("reviews")) {
            JsonObject row = review.getAsJsonObject();
            if (row.get("user_id").getAsInt() == 1 && row.get("author_id").getAsInt() == 2) {
                if (found != null) throw new AssertionError("two reviews of alice by bob");
                found = row;
            }
        }
        return found;
    }
}
