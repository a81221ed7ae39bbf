/*
 * Drives EmailVerifyActivity with seeded account 2 logged in, against the RestServer held by the
 * RestStandIn rule. AccountManager and ApiClient get the same token, so the screen's requests run
 * as that account. The first test reads the code the server stored for the account and checks an
 * empty code and then the right one. The second checks that the resend button's countdown keeps
 * running across a pause and resume. Server replies arrive asynchronously, so each step waits with
 * RestStandIn.await instead of asserting at once.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EmailVerifyActivityTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own RestStandIn
     * and its own server tables and state.
     */
    @Rule
    public final RestStandIn rest = new RestStandIn();

    @Test
    public void theCodeTheServerSentVerifiesTheEmailAndAnEmptyOneIsNotSent() throws Exception {
        JsonObject bob = rest.server.find("accounts", 2);
        // The Account is read from the server's own row, so the client-side account and the server
        // agree on id 2.
        AccountManager.getInstance().login(new Gson().fromJson(bob, Account.class), "bob-token");
        ApiClient.getInstance().setToken("bob-token");
        EmailVerifyActivity activity = Robolectric.buildActivity(EmailVerifyActivity.class).setup().get();
        JsonObject codes = rest.server.state.getAsJsonObject("email_codes");
        // Opening the screen asks the server for a code, which it keeps under the account id as
        // the string key "2". Once that key exists, the request has been handled and the code can
        // be read.
        RestStandIn.await(() -> codes.has("2"));
        EditText codeField = activity.findViewById(R.id.email_verify_code);

        // Submitting with the field still empty must only put the required-field error on the code
        // field. The code stays in email_codes until the real submission below.
        activity.findViewById(R.id.email_verify_submit_button).performClick();
        assertEquals(activity.getString(R.string.error_field_required), codeField.getError());

        JsonElement code = codes.get("2");
        codeField.setText(code.getAsString());
        activity.findViewById(R.id.email_verify_submit_button).performClick();
        // The screen finishes once the server accepts the code.
        RestStandIn.await(activity::isFinishing);

        // Verification has to show on both sides: the logged-in Account and the server's account
        // row. The used code must also be gone from email_codes.
        assertTrue(AccountManager.getInstance().account.isEmailVerified());
        assertTrue(bob.get("email_verified").getAsBoolean());
        assertFalse(codes.has("2"));
    }

    @Test
    public void theResendCountdownGoesOnWhenTheScreenComesBack() throws Exception {
        AccountManager.getInstance().login(new Gson().fromJson(rest.server.find("accounts", 2), Account.class), "bob-token");
        ApiClient.getInstance().setToken("bob-token");
        ActivityController<EmailVerifyActivity> screen = Robolectric.buildActivity(EmailVerifyActivity.class).setup();
        Button resend = screen.get().findViewById(R.id.email_verify_resend_button);
        // The button is disabled while the countdown runs, so waiting for it to be disabled means
        // the countdown has started.
        RestStandIn.await(() -> !resend.isEnabled());

        // After the pause, idling the main looper runs any pending work, so the label is read as
        // it stands while the screen is paused.
        screen.pause();
        shadowOf(Looper.getMainLooper()).idle();
        String stopped = resend.getText().toString();
        screen.resume();
        // The test passes only if the label changes again after resume, which shows the countdown
        // carried on.
        RestStandIn.await(() -> !resend.getText().toString().equals(stopped));
    }
}
