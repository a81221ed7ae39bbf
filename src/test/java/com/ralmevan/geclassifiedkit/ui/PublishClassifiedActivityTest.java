/*
 * Runs the listing form of PublishClassifiedActivity against the RestServer. The steps are: fill
 * fields found by their labels, choose an option in SingleChoiceActivity, pick a photo through
 * ListingForms, publish from the menu, then read the stored classified from the server. One test
 * enters through PostCategoryActivity and checks that the published ClassifiedDetail is passed
 * back through it. Another checks that the price stays within the int range and that an empty
 * optional field is stored empty. The rest check the alerts for a missing photo or required field,
 * and that an unverified phone is sent to PhoneNumberActivity first.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.listingkit.ui.SingleChoiceActivity;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.ClassifiedDetail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The h2000dp qualifier gives a screen tall enough for every form row to be laid out, which
 * ListingForms.field needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PublishClassifiedActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    /**
     * Builds the form from the intent and waits for rows beyond child 0. Child 0 is the row with
     * add_photo_button, so more rows mean the attribute fields are shown.
     */
    private PublishClassifiedActivity open(Intent intent) throws Exception {
        PublishClassifiedActivity publish = Robolectric.buildActivity(PublishClassifiedActivity.class, intent).setup().get();
        RecyclerView form = publish.findViewById(R.id.recycler_view);
        RestStandIn.await(() -> form.getChildCount() > 1);
        return publish;
    }


    /**
     * Validation failures are shown in a dialog. This reads that dialog's message text.
     */
    private static String alert() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aSubcategoryPickedThenAFilledFormIsPublishedAndReturned() throws Exception {
        ListingForms.signIn(rest, 1, "alice-token");
        // Categories row 2 has a subcategory list. Its first entry, tapped next, is the one the
        // server stores as category id 31.
        Category electronics = JsonHelper.getInstance().fromJson(rest.server.table("categories").get(2), Category.class);
        PostCategoryActivity post = Robolectric.buildActivity(PostCategoryActivity.class,
                PostCategoryActivity.createIntent(RuntimeEnvironment.getApplication(), electronics)).setup().get();
        ((ListView) post.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult publishing = shadowOf(post).getNextStartedActivityForResult();
        PublishClassifiedActivity publish = open(publishing.intent);
        RecyclerView form = publish.findViewById(R.id.recycler_view);

        ((EditText) ListingForms.field(form, "Title").findViewById(R.id.field_value)).setText("Pixel 7");
        ((EditText) ListingForms.field(form, "Price").findViewById(R.id.field_value)).setText("1500");
        ((EditText) ListingForms.field(form, "Address").findViewById(R.id.field_value)).setText("Jalan Bukit Bintang");
        // Condition is chosen in a separate SingleChoiceActivity started for a result.
        ListingForms.field(form, "Condition").findViewById(R.id.field_value).performClick();
        ShadowActivity.IntentForResult choosing = shadowOf(publish).getNextStartedActivityForResult();
        SingleChoiceActivity choice = Robolectric.buildActivity(SingleChoiceActivity.class, choosing.intent).setup().get();
        ((ListView) choice.findViewById(R.id.list_view)).performItemClick(null, 1, 1);
        shadowOf(publish).receiveResult(choosing.intent, Activity.RESULT_OK, shadowOf(choice).getResultIntent());
        // add_photo_button sits in the form's first child row.
        form.getChildAt(0).findViewById(R.id.add_photo_button).performClick();
        ListingForms.pickPhoto(publish);
        // Publishing goes through the options menu. The form finishes once the server has stored
        // the listing.
        shadowOf(publish).clickMenuItem(R.id.action_publish);
        RestStandIn.await(publish::isFinishing);
        // The form's result is handed to PostCategoryActivity. That screen must then finish with
        // the same listing in its own result.
        shadowOf(post).receiveResult(publishing.intent, shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());

        assertTrue(post.isFinishing());
        ClassifiedDetail returned = PostCategoryActivity.getClassifiedExtra(shadowOf(post).getResultIntent());
        // The returned id locates the row the server actually stored, so each field is checked as
        // sent.
        JsonObject stored = rest.server.find("classifieds", returned.id);
        assertEquals("Pixel 7", stored.get("title").getAsString());
        assertEquals(1500, stored.get("price").getAsInt());
        assertEquals(31, stored.getAsJsonObject("category").get("id").getAsInt());
        // The first value of the first attribute group is the Condition chosen above.
        JsonObject condition = stored.getAsJsonArray("attribute_groups").get(0).getAsJsonObject()
                .getAsJsonArray("values").get(0).getAsJsonObject();
        assertEquals("Like new", condition.get("value").getAsString());
        assertEquals("Jalan Bukit Bintang", stored.get("address").getAsString());
        assertEquals(1, stored.getAsJsonArray("images").size());
        assertEquals("Pixel 7", returned.title);
        assertEquals(1, returned.images.size());
    }

    @Test
    public void aPriceKeepsToTheIntRangeAndAnOptionalAddressLeftEmptyIsSentEmpty() throws Exception {
        ListingForms.signIn(rest, 1, "alice-token");
        // Removing "required" from the first attribute of attribute group 2 makes it optional. The
        // test then leaves Address empty and expects an empty string to be stored.
        rest.server.table("attribute_groups").get(2).getAsJsonObject().getAsJsonArray("attributes").get(0)
                .getAsJsonObject().remove("required");
        Category home = JsonHelper.getInstance().fromJson(rest.server.table("categories").get(3), Category.class);
        PublishClassifiedActivity publish = open(PublishClassifiedActivity.createIntent(RuntimeEnvironment.getApplication(), home));
        RecyclerView form = publish.findViewById(R.id.recycler_view);

        ((EditText) ListingForms.field(form, "Title").findViewById(R.id.field_value)).setText("Sofa, 2 seats");
        EditText price = ListingForms.field(form, "Price").findViewById(R.id.field_value);
        // 300000000 fits in an int, but appending a zero would give 3000000000, above
        // Integer.MAX_VALUE (2147483647). The field therefore keeps 300000000 and shows it
        // formatted as RM300,000,000.
        price.setText("300000000");
        price.append("0");
        assertEquals("RM300,000,000", price.getText().toString());
        form.getChildAt(0).findViewById(R.id.add_photo_button).performClick();
        ListingForms.pickPhoto(publish);
        shadowOf(publish).clickMenuItem(R.id.action_publish);
        RestStandIn.await(publish::isFinishing);

        JsonObject stored = rest.server.find("classifieds", PublishClassifiedActivity.getClassifiedExtra(shadowOf(publish).getResultIntent()).id);
        // The server gets the kept value, not a wrapped or clipped one.
        assertEquals(300000000, stored.get("price").getAsInt());
        // The empty field is sent as "", not left out of the stored row.
        assertEquals("", stored.get("address").getAsString());
    }

    @Test
    public void aMissingPhotoOrRequiredFieldIsNamedAndNothingIsSent() throws Exception {
        ListingForms.signIn(rest, 1, "alice-token");
        // The first subcategory of categories row 2 is used directly, without going through
        // PostCategoryActivity.
        Category phones = JsonHelper.getInstance().fromJson(rest.server.table("categories").get(2).getAsJsonObject()
                .getAsJsonArray("subcategories").get(0), Category.class);
        PublishClassifiedActivity publish = open(PublishClassifiedActivity.createIntent(RuntimeEnvironment.getApplication(), phones));
        RecyclerView form = publish.findViewById(R.id.recycler_view);

        // Publishing before a photo is picked must raise the photo_required alert first.
        shadowOf(publish).clickMenuItem(R.id.action_publish);
        assertEquals(publish.getString(R.string.photo_required), alert());
        form.getChildAt(0).findViewById(R.id.add_photo_button).performClick();
        ListingForms.pickPhoto(publish);
        ((EditText) ListingForms.field(form, "Title").findViewById(R.id.field_value)).setText("Pixel 7");
        // With a photo and a title but no price, the alert names Price as the missing field.
        shadowOf(publish).clickMenuItem(R.id.action_publish);
        assertEquals("Price is required.", alert());

        // classifieds still holds 14 rows, so neither refused attempt created a listing, and the
        // form stays open.
        assertEquals(14, rest.server.table("classifieds").size());
        assertTrue(!publish.isFinishing());
    }

    @Test
    public void anUnverifiedPhoneIsSentToVerifyFirstAndTheVerifiedAccountUnlocksTheForm() throws Exception {
        ListingForms.signIn(rest, 1, "alice-token");
        Category cars = JsonHelper.getInstance().fromJson(rest.server.table("categories").get(0).getAsJsonObject()
                .getAsJsonArray("subcategories").get(0), Category.class);
        PublishClassifiedActivity publish = open(PublishClassifiedActivity.createIntent(RuntimeEnvironment.getApplication(), cars));
        // verify_layout is shown on this form because account 1's phone is not yet verified.
        assertEquals(View.VISIBLE, publish.findViewById(R.id.verify_layout).getVisibility());

        shadowOf(publish).clickMenuItem(R.id.action_publish);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(publish.getString(R.string.phone_verification_required), alert());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Intent verifying = shadowOf(publish).getNextStartedActivity();
        PhoneNumberActivity phone = Robolectric.buildActivity(PhoneNumberActivity.class, verifying).setup().get();
        ((EditText) phone.findViewById(R.id.phone_number_field)).setText("123456789");
        phone.findViewById(R.id.send_code_button).performClick();
        JsonObject codes = rest.server.state.getAsJsonObject("phone_codes");
        // The server keeps the sent code under the account id "1" in phone_codes. Its code field
        // is typed back into the screen.
        RestStandIn.await(() -> codes.has("1"));
        ((EditText) phone.findViewById(R.id.code_field)).setText(codes.getAsJsonObject("1").get("code").getAsString());
        phone.findViewById(R.id.verify_button).performClick();
        RestStandIn.await(phone::isFinishing);

        // The number is stored with a +60 prefix. verify_layout on the still-open form is gone, so
        // the form picked up the verified account without being rebuilt.
        assertEquals("+60 123456789", rest.server.find("accounts", 1).get("phone_number").getAsString());
        assertEquals(View.GONE, publish.findViewById(R.id.verify_layout).getVisibility());
        // Verifying a phone creates no listing.
        assertEquals(14, rest.server.table("classifieds").size());
    }
}
