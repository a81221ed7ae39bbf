/*
 * Steps the listing form tests share. signIn installs a seeded account and token, grants storage
 * access, registers Picasso's provider and puts a 4 by 3 PNG in MediaStore. After a form's
 * add-photo tap, pickPhoto runs Dexter's permission activity and opens AppMatisseActivity from the
 * intent the form started for a result. It then picks the first photo and returns the picker's
 * intent with RESULT_OK. field finds a form row by the text of its label.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.karumi.dexter.DexterActivity;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** What the listing form tests share: a signed-in account, a photo on the device and the picker that picks it. */
final class ListingForms {
    private ListingForms() {
    }

    /** Signs the seeded account in, as the log-in screen would, with storage access granted and one photo on the device. */
    static void signIn(RestStandIn rest, int accountId, String token) {
        // The same token goes to AccountManager and ApiClient, so the form's requests run as this
        // account.
        AccountManager.getInstance().login(new Gson().fromJson(rest.server.find("accounts", accountId), Account.class), token);
        ApiClient.getInstance().setToken(token);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Each call adds another photo, so signIn should be called once per test.
        FacebookRegisterActivityTest.addPhotoToTheDevice(RuntimeEnvironment.getApplication().getContentResolver(), 4, 3);
    }

    /** The form row showing the attribute of that name. */
    static View field(RecyclerView form, String name) {
        // Only rows the form has already laid out are searched.
        for (int i = 0; i < form.getChildCount(); i++) {
            TextView label = form.getChildAt(i).findViewById(R.id.field_name);
            // A label may end in " *". That suffix is removed before comparing, so a label "Price
            // *" matches the name "Price".
            if (label != null && label.getText().toString().replace(" *", "").equals(name)) return form.getChildAt(i);
        }
        // A missing row fails the test at once and names the row.
        throw new AssertionError("no row " + name);
    }

    /** After a tap that asks for storage access and opens the picker: the device's photo is picked and handed back. */
    static void pickPhoto(Activity form) {
        // The tap first starts Dexter's activity for storage access. Running it lets the form go
        // on and start the picker.
        Robolectric.buildActivity(DexterActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ShadowActivity.IntentForResult picking = shadowOf(form).getNextStartedActivityForResult();
        AppMatisseActivity picker = Robolectric.buildActivity(AppMatisseActivity.class, picking.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.matisse_recycler_view);
        // Idling the looper lets the grid load the device's photo before its first row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(0).performClick();
        picker.findViewById(R.id.matisse_apply_button).performClick();
        // RESULT_OK is passed as the code, with the picker's result intent carrying the pick.
        shadowOf(form).receiveResult(picking.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }
}
