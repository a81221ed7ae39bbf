/*
 * Shows a screen where the signed-in user types a code sent to their email. When created, it asks
 * the server to send a code and starts a 60-second resend countdown on a java.util.Timer whose
 * ticks are posted to the UI thread. Submitting through the button or the keyboard posts the
 * trimmed code to the email-verify endpoint; on success it stores the returned account and closes.
 * The count and the Timer are shared by the tick task, the request callbacks and onPause/onResume,
 * which cancel the Timer and make a new one when ticking resumes. An account-change broadcast also
 * closes the screen once the account reports its email as verified.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geclassifiedkit.ResourceIds;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.manager.ServerManager;
import com.ralmevan.geclassifiedkit.model.Account;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;
import okhttp3.Request;

public class EmailVerifyActivity extends ErrorHandlingActivity {

    /**
     * Builds an explicit intent with no extras; the email shown on screen is read from
     * AccountManager, not from the intent.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, EmailVerifyActivity.class);
        return intent;
    }

    Button resendButton;
    /**
     * Seconds left before resending is allowed. It is set to 60 on each successful code request
     * and lowered by one per tick; zero means no countdown is running, which is what onResume
     * checks.
     */
    int resendCountdown;
    /**
     * The first instance never has a task scheduled; each countdown start cancels the current
     * instance and replaces it.
     */
    Timer countdownTimer = new Timer();
    /**
     * Runs on the Timer's own thread, so the decrement and all button changes are posted with
     * runOnUiThread. Traced from 60 with a first delay of 0: the first tick shows 59, and the tick
     * that reaches 0, about 59 seconds later, re-enables the button.
     */
    final class CountdownTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resendCountdown--;
                    // The test is "<= 0", so it also holds if the count is already below zero.
                    if (resendCountdown <= 0) {
                        // Cancelling here stops further ticks, so the count stays at zero until
                        // the next successful code request sets it to 60.
                        countdownTimer.cancel();
                        countdownTimer.purge();

                        resendButton.setEnabled(true);
                        resendButton.setText(getString(ResourceIds.StringRes.email_verify_resend));
                        resendButton.setTextColor(Color.WHITE);
                        return;
                    }
                    // Each tick shows the resend text followed by the count in brackets, for
                    // example "(42)", formatted with the device's default locale.
                    resendButton.setText(String.format(Locale.getDefault(), "%s (%d)", getString(ResourceIds.StringRes.email_verify_resend), resendCountdown));
                }
            });
        }
    }

    private TextView emailHintView;
    private Button submitButton;
    private EditText codeField;

    /**
     * The form and the progress bar are swapped by setLoading while a request is pending.
     */
    private View formView;
    private ProgressBar progressBar;
    private TextView subtitleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up before the first code request is made, because that request's
        // callbacks and setLoading use them.
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.Layout.activity_email_verify);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(ResourceIds.Id.email_verify_progress);
        formView = findViewById(ResourceIds.Id.email_verify_form);
        subtitleView = findViewById(ResourceIds.Id.email_verify_subtitle);
        emailHintView = findViewById(ResourceIds.Id.email_verify_hint);
        // Builds a three-line hint with the account's email in the middle. It dereferences
        // AccountManager's account, so an account must exist before this screen opens.
        emailHintView.setText(String.format("%s\n%s\n%s", getString(ResourceIds.StringRes.email_verify_message_prefix), AccountManager.getInstance().account.email, getString(ResourceIds.StringRes.email_verify_message_suffix)));
        codeField = findViewById(ResourceIds.Id.email_verify_code);
        codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_ACTION_DONE comes from the soft keyboard's Done action, and IME_NULL comes
                // from the Enter key, which also passes a KeyEvent.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    // The Enter key reports both its down and its up here; the up is consumed
                    // without sending the code a second time.
                    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    // Clears any previous error first, so that an old message does not stay after
                    // a new attempt.
                    codeField.setError(null);

                    // Trimming means a code made only of spaces counts as empty.
                    String code = codeField.getText().toString().trim();

                    boolean cancel = false;
                    View focusView = null;

                    // The verification code must not be empty.
                    if (TextUtils.isEmpty(code)) {
                        codeField.setError(getString(ResourceIds.StringRes.error_field_required));
                        focusView = codeField;
                        cancel = true;
                    }

                    if (cancel) {
                        // There was an error; don't attempt verification and focus the
                        // field with the error.
                        focusView.requestFocus();
                        return true;
                    }

                    // Code is valid, attempt email verify
                    hideKeyboard();
                    // Hides the form while the request runs, so the user cannot start another
                    // attempt until a callback calls setLoading(false).
                    setLoading(true);
                    ApiClient apiClient = ApiClient.getInstance();
                    ApiCallback callback = new ApiCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            // The cast relies on VerifiedAccountCallback passing an Account to
                            // onSuccess.
                            Account account = (Account)result;
                            setLoading(false);
                            // Stores the verified account before the toast and finish(), so the
                            // state is kept after the screen closes.
                            AccountManager.getInstance().updateAccount(account);
                            Toast.makeText(EmailVerifyActivity.this, ResourceIds.StringRes.email_verify_success, Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void onFailure(ApiError apiError) {
                            setLoading(false);
                            handleError(apiError);
                        }
                    };
                    // Sends the code as the single form field "code" in a POST to the server's
                    // base URL plus the email-verify path. ApiClient's inner
                    // VerifiedAccountCallback receives the response and reports it to the callback
                    // above.
                    FormBody body = new FormBody.Builder().add("code", code).build();
                    Request request = new Request.Builder().url(ServerManager.getInstance().getBaseUrl() + "/api/v2/email-verify/").method("POST", body).build();
                    apiClient.client.newCall(request).enqueue(apiClient.new VerifiedAccountCallback(callback));

                    // Returning true consumes the action, so the keyboard does not run its default
                    // behaviour.
                    return true;
                }
                // Other editor actions return false and are left to the system.
                return false;
            }
        });

        resendButton = findViewById(ResourceIds.Id.email_verify_resend_button);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the code field's error so that a stale message does not stay next to a
                // newly sent code.
                codeField.setError(null);

                setLoading(true);
                ApiClient.getInstance().requestEmailVerifyCode(new ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        setLoading(false);

                        // Starts a new 60-second wait. The button is disabled and greyed right
                        // away, before the first tick.
                        resendCountdown = 60;
                        resendButton.setEnabled(false);
                        resendButton.setText(String.format(Locale.getDefault(), "%s (%d)", getString(ResourceIds.StringRes.email_verify_resend), resendCountdown));
                        resendButton.setTextColor(getResources().getColor(ResourceIds.ColorRes.button_disabled_text));

                        // A cancelled java.util.Timer cannot take new tasks, and the previous one
                        // may have been cancelled by the countdown or onPause, so it is cancelled
                        // (ending its thread) and a fresh Timer is made before scheduling; reusing
                        // the old one would throw IllegalStateException.
                        countdownTimer.cancel();
                        countdownTimer = new Timer();
                        countdownTimer.schedule(new CountdownTask(), 0, 1000);
                    }

                    @Override
                    public void onFailure(ApiError apiError) {
                        setLoading(false);
                        handleError(apiError);
                    }
                });
            }
        });

        submitButton = findViewById(ResourceIds.Id.email_verify_submit_button);
        // Runs the same check and request as the keyboard path above. A change to one of them,
        // such as the endpoint or the field name, needs to be made in the other as well.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeField.setError(null);

                String code = codeField.getText().toString().trim();

                boolean cancel = false;
                View focusView = null;

                // The verification code must not be empty.
                if (TextUtils.isEmpty(code)) {
                    codeField.setError(getString(ResourceIds.StringRes.error_field_required));
                    focusView = codeField;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt verification and focus the
                    // field with the error.
                    focusView.requestFocus();
                    return;
                }

                // Code is valid, attempt email verify
                hideKeyboard();
                setLoading(true);
                ApiClient apiClient = ApiClient.getInstance();
                ApiCallback callback = new ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Account account = (Account)result;
                        setLoading(false);
                        AccountManager.getInstance().updateAccount(account);
                        Toast.makeText(EmailVerifyActivity.this, ResourceIds.StringRes.email_verify_success, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onFailure(ApiError apiError) {
                        setLoading(false);
                        handleError(apiError);
                    }
                };
                FormBody body = new FormBody.Builder().add("code", code).build();
                Request request = new Request.Builder().url(ServerManager.getInstance().getBaseUrl() + "/api/v2/email-verify/").method("POST", body).build();
                apiClient.client.newCall(request).enqueue(apiClient.new VerifiedAccountCallback(callback));
            }
        });

        // Request code
        setLoading(true);
        // Requests a code every time onCreate runs, including when the activity is created again.
        // The success handler starts the countdown in the same way as the resend button.
        ApiClient.getInstance().requestEmailVerifyCode(new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                setLoading(false);

                resendCountdown = 60;
                resendButton.setEnabled(false);
                resendButton.setText(String.format(Locale.getDefault(), "%s (%d)", getString(ResourceIds.StringRes.email_verify_resend), resendCountdown));
                resendButton.setTextColor(getResources().getColor(ResourceIds.ColorRes.button_disabled_text));

                // Same as the resend path: the old Timer is cancelled, and a new one is needed
                // because a cancelled one cannot be rescheduled.
                countdownTimer.cancel();
                countdownTimer = new Timer();
                countdownTimer.schedule(new CountdownTask(), 0, 1000);
            }

            @Override
            public void onFailure(ApiError apiError) {
                setLoading(false);
                handleError(apiError);
            }
        });

        // Listen for account change events
        BroadcastRegistry.getInstance().registerReceiver(accountChangeReceiver, new IntentFilter("kAccountManagerChangedNotification"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BroadcastRegistry.getInstance().unregisterReceiver(accountChangeReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the ticks while the activity is paused and ends the Timer's thread; the button is
        // not re-enabled here, and onResume starts the ticks again.
        countdownTimer.cancel();
        countdownTimer.purge();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Goes on with a countdown that onPause stopped, from the count it had reached.
        if (resendCountdown > 0) {
            countdownTimer.cancel();
            countdownTimer = new Timer();
            // The first delay is one second instead of zero, so the count shown when the screen
            // paused stays for a full second. For example, a screen paused at 30 shows 30 on
            // resume, then 29 a second later.
            countdownTimer.schedule(new CountdownTask(), 1000, 1000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow only closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets each view's visibility at once and sets it again when its fade ends, so the final state
     * is the same whichever of the two runs last. The fade length is the platform's short
     * animation time.
     */
    private void setLoading(final boolean loading) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        formView.setVisibility(loading ? View.GONE : View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        });

        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(
                loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the action bar shows only the up arrow.
        return true;
    }

    /**
     * The broadcast may arrive off the UI thread, so the check and finish() are posted with
     * runOnUiThread. Any change to the account closes the screen once the account reports its
     * email as verified, including a change made somewhere else.
     */
    private BroadcastReceiver accountChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AccountManager.getInstance().account.isEmailVerified()) {
                        finish();
                    }
                }
            });
        }
    };
}
