/*
 * Exercises the screen that edits an existing listing. It covers changing a text field, a
 * single-choice attribute and the photo set, the upper bound of the price field, keeping the form
 * after a failed save, and replacing one photo in place. open() signs in, builds the screen from
 * seeded listing 1 and waits for the form's field rows. The form's child 0 holds the photo strip,
 * and its later rows are fields found by label through ListingForms.field. The h2000dp qualifier
 * gives the screen enough height to lay out every row, so rows can be reached as children without
 * scrolling.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.listingkit.ui.SingleChoiceActivity;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.model.ClassifiedDetail;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.rest.ClassifiedsArea;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class UpdateClassifiedActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    /** Alice's seeded listing (three photos, Condition "Used") in the edit screen, its form loaded. */
    private UpdateClassifiedActivity open() throws Exception {
        // Signs in account 1 with its token before the screen is built, so the save requests carry
        // it.
        ListingForms.signIn(rest, 1, "alice-token");
        // The detail JSON is built by ClassifiedsArea.detail from the stored row and parsed with
        // the app's JsonHelper. The screen therefore starts from the server's current data for
        // that listing.
        ClassifiedDetail detail = JsonHelper.getInstance().fromJson(
                ClassifiedsArea.detail(rest.server, rest.server.find("classifieds", 1)), ClassifiedDetail.class);
        UpdateClassifiedActivity update = Robolectric.buildActivity(UpdateClassifiedActivity.class,
                UpdateClassifiedActivity.createIntent(RuntimeEnvironment.getApplication(), new ClassifiedItem(detail), detail)).setup().get();
        RecyclerView form = update.findViewById(R.id.recycler_view);
        // More than one child means rows beyond the photo row have been bound.
        RestStandIn.await(() -> form.getChildCount() > 1);
        return update;
    }

    /**
     * Relies on the photo row being the form's first child.
     */
    private static RecyclerView photos(UpdateClassifiedActivity update) {
        RecyclerView form = update.findViewById(R.id.recycler_view);
        return form.getChildAt(0).findViewById(R.id.photo_recycler_view);
    }

    /**
     * Reads the image id at a given slot of the listing's images array, so slots follow the stored
     * order.
     */
    private static int imageId(JsonObject listing, int slot) {
        return listing.getAsJsonArray("images").get(slot).getAsJsonObject().get("id").getAsInt();
    }

    @Test
    public void theChangedTitleChoiceAndPhotosAreSavedAndAnnounced() throws Exception {
        UpdateClassifiedActivity update = open();
        RecyclerView form = update.findViewById(R.id.recycler_view);
        // Collects every matching broadcast, so the test can check that exactly one was sent.
        List<Intent> announced = new ArrayList<>();
        // The receiver is registered before the save, so the announcement cannot be missed.
        BroadcastRegistry.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("kUpdateClassifiedSucceedNotification"));

        EditText title = ListingForms.field(form, "Title").findViewById(R.id.field_value);
        assertEquals("iPhone 12, 128 GB", title.getText().toString());
        title.setText("iPhone 12, 256 GB");
        ListingForms.field(form, "Condition").findViewById(R.id.field_value).performClick();
        ShadowActivity.IntentForResult choosing = shadowOf(update).getNextStartedActivityForResult();
        SingleChoiceActivity choice = Robolectric.buildActivity(SingleChoiceActivity.class, choosing.intent).setup().get();
        ((ListView) choice.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        shadowOf(update).receiveResult(choosing.intent, Activity.RESULT_OK, shadowOf(choice).getResultIntent());
        // Removing the photo in slot 2 of three should leave images 1 and 2, which is what the
        // checks on the stored listing expect.
        photos(update).getChildAt(2).findViewById(R.id.photo_remove_button).performClick();
        shadowOf(update).clickMenuItem(R.id.action_save);
        RestStandIn.await(update::isFinishing);

        JsonObject stored = rest.server.find("classifieds", 1);
        assertEquals("iPhone 12, 256 GB", stored.get("title").getAsString());
        // The first value of the first attribute group is where this listing's Condition is
        // stored.
        JsonArray values = stored.getAsJsonArray("attribute_groups").get(0).getAsJsonObject().getAsJsonArray("values");
        assertEquals("New", values.get(0).getAsJsonObject().get("value").getAsString());
        assertEquals(2, stored.getAsJsonArray("images").size());
        assertEquals(1, imageId(stored, 0));
        assertEquals(2, imageId(stored, 1));
        assertEquals(1, announced.size());
        // The announcement must carry listing id 1 under this extra; 0 is only the default if the
        // extra is absent.
        assertEquals(1, announced.get(0).getIntExtra("co.ralmevan.assistant.classified_id", 0));
    }

    @Test
    public void aPriceKeepsToTheIntRangeAndAFailedSaveShowsTheFormAgain() throws Exception {
        UpdateClassifiedActivity update = open();
        RecyclerView form = update.findViewById(R.id.recycler_view);

        EditText price = ListingForms.field(form, "Price").findViewById(R.id.field_value);
        // The seeded price, shown as RM2,100, becomes 2,100,000,000 after the first append. A
        // further 0 would give 21,000,000,000, which is past the int maximum of 2,147,483,647, so
        // the field keeps its earlier value.
        price.append("000000");
        price.append("0");
        assertEquals("RM2,100,000,000", price.getText().toString());
        // Stopping the server makes the save fail, which is how the error path is reached.
        rest.server.stop();
        shadowOf(update).clickMenuItem(R.id.action_save);
        // The test waits for a dialog as the sign that the failure was reported.
        RestStandIn.await(() -> ShadowDialog.getLatestDialog() != null);

        // After the failure the form is shown again and the progress bar hidden, so the user is
        // back at the editable form.
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void aReplacedPhotoGoesUpInItsSlot() throws Exception {
        UpdateClassifiedActivity update = open();

        // Tapping the photo in slot 1 opens a dialog. Its positive button leads to picking a
        // replacement through ListingForms.pickPhoto.
        photos(update).getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ListingForms.pickPhoto(update);
        shadowOf(update).clickMenuItem(R.id.action_save);
        RestStandIn.await(update::isFinishing);

        JsonObject stored = rest.server.find("classifieds", 1);
        // There are still three images, so the replacement took slot 1 instead of being appended.
        // Slots 0 and 2 keep ids 1 and 3.
        assertEquals(3, stored.getAsJsonArray("images").size());
        assertEquals(1, imageId(stored, 0));
        assertNotEquals(2, imageId(stored, 1));
        // The new id differs from 2, and its listing_images row points back to listing 1. This
        // shows a new image was uploaded and attached in the old one's place.
        assertEquals(1, rest.server.find("listing_images", imageId(stored, 1)).get("classified_id").getAsInt());
        assertEquals(3, imageId(stored, 2));
    }
}
