/*
 * Runs FacebookRegisterActivity end to end. The form opens with a Facebook token and an email from
 * newIntent. An avatar is chosen through Dexter's permission activity and the AppMatisseActivity
 * picker, a city is chosen in CityActivity, and Register is tapped. Robolectric only records
 * activities started for a result, so each child screen is built by hand from the intent the
 * parent started, and its result is fed back with receiveResult. The first test checks the created
 * account, its token and the uploaded avatar on the server. The second checks that a refused token
 * keeps the form on screen with the server's message.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.DexterActivity;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.model.Account;
import com.squareup.picasso.PicassoProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookRegisterActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void aFacebookSignUpMakesTheAccountWithThePickedAvatar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering Picasso's provider gives Picasso a context, so the screens can load images
        // without the app's normal startup.
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted before the tap, and the 5 by 4 photo is what the size
        // assertions at the end look for.
        addPhotoToTheDevice(app.getContentResolver(), 5, 4);
        FacebookRegisterActivity activity = Robolectric.buildActivity(FacebookRegisterActivity.class,
                FacebookRegisterActivity.newIntent(app, "fb-carol-token", null, "carol@example.com")).setup().get();
        assertEquals("By signing up you agree to the Terms of Service",
                ((TextView) activity.findViewById(R.id.terms_text)).getText().toString());

        activity.findViewById(R.id.avatar_button).performClick();
        // The avatar tap starts Dexter's activity to ask for storage access. Running it lets the
        // screen go on and start the picker for a result.
        Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent toPicker = shadowOf(activity).getNextStartedActivityForResult().intent;
        AppMatisseActivity picker = Robolectric.buildActivity(AppMatisseActivity.class, toPicker).setup().get();
        ((RecyclerView) picker.findViewById(R.id.matisse_recycler_view)).getChildAt(0).performClick();
        picker.findViewById(R.id.matisse_apply_button).performClick();
        // The picker's own result code and intent are handed back as if Android had returned them.
        shadowOf(activity).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Row 2 of CityActivity's list is the city the server stores as id 3, as checked below.
        signUp(activity, 2, "carol");
        RestStandIn.await(activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        Account account = FacebookRegisterActivity.getAccount(result);
        assertEquals("carol@example.com", account.email);
        assertEquals(3, account.details.city.id);
        // The token in the result intent must be a key in the server's tokens state that maps to
        // the new account's id.
        assertEquals(account.id, rest.server.state.getAsJsonObject("tokens").get(FacebookRegisterActivity.getToken(result)).getAsInt());
        // The avatar is downloaded from the URL the account came back with. A decoded size of 5 by
        // 4 shows that the picked photo itself was uploaded.
        byte[] avatar = new OkHttpClient().newCall(new Request.Builder().url(account.profile.avatarUrl).build()).execute().body().bytes();
        Bitmap uploaded = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        assertEquals(5, uploaded.getWidth());
        assertEquals(4, uploaded.getHeight());
    }

    @Test
    public void aTokenTheServerRefusesBringsTheFormBackWithItsReason() throws Exception {
        // The server does not accept fb-unknown-token, so registration has to fail.
        FacebookRegisterActivity activity = Robolectric.buildActivity(FacebookRegisterActivity.class, FacebookRegisterActivity
                .newIntent(RuntimeEnvironment.getApplication(), "fb-unknown-token", null, "erin@example.com")).setup().get();
        signUp(activity, 0, "erin");
        // The wait keys on Register being enabled again once the failure has been handled.
        RestStandIn.await(() -> activity.findViewById(R.id.register_button).isEnabled());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.register_form).getVisibility());
        // The server's refusal is shown in a dialog as the field name, a colon and its reason.
        assertEquals("access_token: not a valid Facebook access token.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        // The accounts table still holds two rows, so the refused sign-up created no account.
        assertEquals(2, rest.server.table("accounts").size());
    }

    /** Picks the city at that row of CityActivity, types the username and taps Register. */
    private static void signUp(FacebookRegisterActivity activity, int city, String username) throws Exception {
        activity.findViewById(R.id.city_edit).performClick();
        Intent toCity = shadowOf(activity).getNextStartedActivityForResult().intent;
        CityActivity cities = Robolectric.buildActivity(CityActivity.class, toCity).setup().get();
        RecyclerView list = cities.findViewById(R.id.city_recycler_view);
        // CityActivity loads its cities from the server. Four rows must be laid out before one can
        // be tapped, so valid city indexes are 0 to 3.
        RestStandIn.await(() -> list.getChildCount() == 4);
        list.getChildAt(city).performClick();
        // The chosen city comes back to the form through CityActivity's result, delivered by hand.
        shadowOf(activity).receiveResult(toCity, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        ((EditText) activity.findViewById(R.id.username_edit)).setText(username);
        activity.findViewById(R.id.register_button).performClick();
    }

    /** A PNG of that size in the device's MediaStore (its bytes served through Robolectric's ContentResolver). */
    static void addPhotoToTheDevice(ContentResolver resolver, int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank ARGB_8888 bitmap compressed to PNG at quality 100 gives an image of exactly
        // width by height pixels.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The insert gives the photo a content Uri in MediaStore. The supplier then hands a new
        // stream over the same PNG bytes each time that Uri is opened.
        Uri photo = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(resolver).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
    }
}
