/*
 * Exercises the login screen against the REST server. logIn signs out first, then builds
 * AccountActivity, types the credentials and taps login. A good password finishes the activity
 * with RESULT_OK and stores account 1 with its token, and that token then works for the
 * current-user call. An empty password is refused on the field itself. A wrong one shows the
 * server's message in a dialog and leaves the form up with nobody signed in.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmevan.geclassifiedkit.R;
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
public class AccountActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    static AccountActivity logIn(String username, String password) {
        // AccountManager is a singleton, so a sign-in left over from an earlier test is cleared
        // first.
        AccountManager.getInstance().logout();
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.account_username)).setText(username);
        ((EditText) activity.findViewById(R.id.account_password)).setText(password);
        activity.findViewById(R.id.account_login_button).performClick();
        return activity;
    }

    @Test
    public void theServersPasswordLogsInWithItsToken() throws Exception {
        // alice-pass1 is the password the server's seed holds for alice.
        AccountActivity activity = logIn("alice", "alice-pass1");
        // The activity finishes only when the login call has succeeded.
        RestStandIn.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, AccountManager.getInstance().account.id);
        assertEquals("alice-token", AccountManager.getInstance().token);
        AtomicReference<Account> me = new AtomicReference<>();
        // This test never sets a token on ApiClient, so getting alice back shows the login stored
        // one the server accepts.
        ApiClient.getInstance().getCurrentUser(me::set);
        RestStandIn.await(() -> me.get() != null);
        assertEquals("alice", me.get().username);
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldShowsTheErrorAndLogsNothingIn() throws Exception {
        AccountActivity activity = logIn("alice", "");
        EditText password = activity.findViewById(R.id.account_password);
        // Checked right after the click without waiting, so the empty field is caught before any
        // request is made.
        assertEquals(activity.getString(R.string.error_field_required), password.getError());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.account_form).getVisibility());

        activity = logIn("alice", "wrong-pass");
        // The dialog appears only once the server's refusal has arrived.
        RestStandIn.await(() -> ShadowDialog.getLatestDialog() != null);
        // The server's message is shown word for word.
        assertEquals("Unable to log in with provided credentials.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.account_form).getVisibility());
    }
}
