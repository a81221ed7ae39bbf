/*
 * Tests the account management screen's delete and deactivate actions against the REST server.
 * closeAccount signs in a seeded account in both AccountManager and ApiClient. It taps the row
 * titled with the action, confirms the dialog, then waits for the activity to finish signed out
 * with RESULT_OK. Each test then checks the server's data and that assertRefused gets a 401 for
 * the same token. Delete removes the account from the table; deactivate keeps it but sets
 * profile.active to false.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountManagementActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void deleteShowsAndTheDeletedAccountCanNoLongerCallTheApi() throws Exception {
        closeAccount(1, "alice-token", "Delete account");

        // After alice's account is deleted, one account is left in the server's table.
        assertEquals(1, rest.server.table("accounts").size());
        assertRefused("alice-token");
    }

    @Test
    public void theDeactivatedAccountCanNoLongerCallTheApi() throws Exception {
        closeAccount(2, "bob-token", "Deactivate account");

        assertFalse(rest.server.find("accounts", 2).getAsJsonObject("profile").get("active").getAsBoolean());
        assertRefused("bob-token");
    }

    /** Signs the account in, taps the row titled action on the screen, confirms, and waits for the sign-out. */
    private void closeAccount(int id, String token, String action) throws Exception {
        JsonObject seeded = rest.server.find("accounts", id);
        // AccountManager takes the seeded record parsed by Gson, so the screen sees the same
        // account the server holds.
        AccountManager.getInstance().login(new Gson().fromJson(seeded, Account.class), token);
        // ApiClient keeps its own token, so it is set separately for the delete or deactivate call
        // to be signed.
        ApiClient.getInstance().setToken(token);
        AccountManagementActivity activity = Robolectric.buildActivity(AccountManagementActivity.class).setup().get();

        View row = null;
        RecyclerView list = activity.findViewById(co.ralmevan.myassistant.R.id.account_management_recycler_view);
        // Only attached rows are visible to getChildAt, so the action must be on screen after
        // setup.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The row's item view is the TextView itself; contentEquals compares its CharSequence
            // text with the action title.
            if (child instanceof TextView && action.contentEquals(((TextView) child).getText())) row = child;
        }
        assertNotNull(action + " is shown", row);
        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RestStandIn.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    /**
     * Overrides only onError, so the await waits for the 401; a success fails the test at once.
     */
    private static void assertRefused(String token) throws Exception {
        AtomicReference<ApiError> refused = new AtomicReference<>();
        ApiClient.getInstance().setToken(token);
        ApiClient.getInstance().getCurrentUser(new ApiCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                fail("the server still takes " + token);
            }

            @Override
            public void onError(ApiError error) {
                refused.set(error);
            }
        });
        RestStandIn.await(() -> refused.get() != null);
        assertEquals(401, refused.get().statusCode);
    }
}
