/*
 * Checks that a request refused with a 401 while an account is logged in ends in a dialog whose
 * positive button starts AccountActivity. EmailVerifyActivity sends a request as soon as it opens.
 * Here that request carries a token the server's tokens state does not hold.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlingActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void a401WhileLoggedInOffersTheLoginScreen() throws Exception {
        // logged in with a token the server no longer knows
        AccountManager.getInstance().login(new Gson().fromJson(rest.server.find("accounts", 2), Account.class), "stale-token");
        // ApiClient gets the same unknown token, so the screen's first request is the one the
        // server refuses.
        ApiClient.getInstance().setToken("stale-token");
        EmailVerifyActivity activity = Robolectric.buildActivity(EmailVerifyActivity.class).setup().get();

        // The refusal comes back asynchronously, so the test waits until a dialog has been shown.
        RestStandIn.await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the started activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
