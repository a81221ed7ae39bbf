/*
 * Covers registration from two sides. A full flow starts at the login screen, picks a city through
 * CityActivity and registers a new account; a validation test leaves fields wrong and checks that
 * nothing reaches the server. Each started intent is read from the Robolectric shadow and used to
 * build the next activity by hand. Results are handed back with receiveResult, in the order the
 * screens would pass them. fill() gives both tests one path for typing the form and pressing
 * register.
 */
package com.ralmevan.geclassifiedkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.RestStandIn;
import com.ralmevan.geclassifiedkit.manager.AccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Rule
    public final RestStandIn rest = new RestStandIn();

    /**
     * Sets all four fields before clicking, so validation sees the whole form, then returns the
     * same activity for chaining.
     */
    private static RegisterActivity fill(RegisterActivity activity, String email, String username, String password, String confirm) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.password_confirm)).setText(confirm);
        activity.findViewById(R.id.register_button).performClick();
        return activity;
    }

    @Test
    public void aNewAccountWithThePickedCityIsLoggedIn() throws Exception {
        // Starts with no logged-in account, so the account checks at the end can only come from
        // this registration.
        AccountManager.getInstance().logout();
        AccountActivity login = Robolectric.buildActivity(AccountActivity.class).setup().get();
        login.findViewById(R.id.account_register_button).performClick();
        ShadowActivity.IntentForResult toRegister = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister.intent).setup().get();

        register.findViewById(R.id.city).performClick();
        Intent toCity = shadowOf(register).getNextStartedActivityForResult().intent;
        CityActivity cities = Robolectric.buildActivity(CityActivity.class, toCity).setup().get();
        RecyclerView list = cities.findViewById(R.id.city_recycler_view);
        // Cities arrive from the server, so the list is awaited at four rows before a row is
        // clicked. Index 1 is the second row, which the assertions below expect to have city id 2.
        RestStandIn.await(() -> list.getChildCount() == 4);
        list.getChildAt(1).performClick();
        // Robolectric does not route one activity's result to another, so CityActivity's result
        // code and intent are passed back to the register screen by hand.
        shadowOf(register).receiveResult(toCity, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        assertEquals("Penang", ((EditText) register.findViewById(R.id.city)).getText().toString());

        fill(register, "carol@example.com", "carol", "carol-pass1", "carol-pass1");
        RestStandIn.await(register::isFinishing);
        // The same hand-off for the registration result is what lets the login screen set the
        // RESULT_OK checked below.
        shadowOf(login).receiveResult(toRegister.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());

        // Id 3 follows the two seeded accounts, which the validation test counts.
        JsonObject carol = rest.server.find("accounts", 3);
        assertEquals("carol", carol.get("username").getAsString());
        assertEquals(2, carol.get("city_id").getAsInt());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(3, AccountManager.getInstance().account.id);
        assertEquals(2, AccountManager.getInstance().account.details.city.id);
        // The server's tokens map links each issued token to an account id, so this ties the token
        // the app stored to account 3.
        assertEquals(3, rest.server.state.getAsJsonObject("tokens").get(AccountManager.getInstance().token).getAsInt());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldShowsTheErrorAndSendsNothing() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // One fill with an empty email and unequal passwords checks that both errors are reported
        // together, not only the first one found.
        fill(activity, "", "carol", "carol-pass1", "carol-pass2");
        assertEquals(activity.getString(R.string.error_email_required), ((EditText) activity.findViewById(R.id.email)).getError());
        assertEquals(activity.getString(R.string.error_passwords_mismatch), ((EditText) activity.findViewById(R.id.password)).getError());
        // Matching but short passwords isolate the length rule from the mismatch rule.
        fill(activity, "carol@example.com", "carol", "short", "short");
        assertEquals(activity.getString(R.string.error_password_too_short), ((EditText) activity.findViewById(R.id.password)).getError());

        Thread.sleep(200); // a request sent would have made the account by now
        assertFalse(activity.isFinishing());
        // Two rows means no account was added beyond the seeded ones.
        assertEquals(2, rest.server.table("accounts").size());
    }
}
