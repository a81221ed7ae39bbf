package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;

import com.squareup.picasso.PicassoProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ClassifiedActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void aListingOpenedAndFavourited() throws Exception {
        signIn(1, "alice-token");
        ClassifiedActivity activity = open(2);

        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        RestStandIn.await(() -> activity.detail.favorited);

        assertEquals(1, rest.server.table("favorites").size());
        assertNotNull(menu(activity).findItem(R.id.action_unfavorite));
    }

    @Test
    public void theOwnerMarksTheListingFinished() throws Exception {
        signIn(1, "alice-token");
        ClassifiedActivity activity = open(1);

        assertEquals("Mark as sold", menu(activity).findItem(R.id.action_mark_as_finished).getTitle());
        shadowOf(activity).clickMenuItem(R.id.action_mark_as_finished);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RestStandIn.await(activity::isFinishing);

        assertEquals(3, rest.server.find("classifieds", 1).get("status").getAsInt());
    }

    @Test
    public void aGuestsFavouriteAsksForLogin() throws Exception {
        signOut();
        ClassifiedActivity activity = open(2);

        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        RestStandIn.await(() -> ShadowDialog.getLatestDialog() != null);

        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Authentication credentials were not provided.", message.getText().toString());
        assertEquals(0, rest.server.table("favorites").size());
    }

    @Test
    public void theRoleDecidesTheMenu() throws Exception {
        signOut();
        Menu guest = menu(open(1));
        assertNotNull(guest.findItem(R.id.action_favorite));
        assertNull(guest.findItem(R.id.action_report));

        signIn(2, "bob-token");
        Menu admin = menu(open(1));
        assertNotNull(admin.findItem(R.id.action_mark_as_pending));
        assertNull(admin.findItem(R.id.action_edit));

        signIn(1, "alice-token");
        Menu owner = menu(open(1));
        assertNotNull(owner.findItem(R.id.action_edit));
        assertNull(owner.findItem(R.id.action_favorite));
    }

    private ClassifiedActivity open(int id) throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        ClassifiedItem item = new ClassifiedItem();
        item.id = id;
        item.user = new Gson().fromJson(rest.server.find("classifieds", id).get("user"), com.ralmevan.geclassifiedkit.model.UserProfile.class);
        Intent intent = ClassifiedActivity.createIntent(RuntimeEnvironment.getApplication(), item);
        ClassifiedActivity activity = Robolectric.buildActivity(ClassifiedActivity.class, intent).setup().get();
        RestStandIn.await(() -> activity.detail != null);
        return activity;
    }

    private static Menu menu(ClassifiedActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private void signIn(int id, String token) {
        AccountManager.getInstance().login(new Gson().fromJson(rest.server.find("accounts", id), Account.class), token);
        ApiClient.getInstance().setToken(token);
    }

    private static void signOut() {
        AccountManager.getInstance().logout();
        ApiClient.getInstance().setToken(null);
    }
}
