/*
 * Runs the two steps of phone verification on one screen: the send-code button asks
 * requestPhoneVerifyCode for a code, and the verify button posts the number and code to the
 * phone-verify endpoint. Both steps build the number with fullNumber from the current account's
 * region. setLoading disables both buttons while either request is out.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.VerifiedAccountCallback;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.manager.ServerManager;
import com.ralmevan.geclassifiedkit.model.Account;

import java.util.Locale;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Verifies the account's phone number: the server sends a code to the number (with the calling code of the
 * account's region), and the code sent back proves it. The account the server returns, now verified, is stored,
 * and AccountManager announces the change.
 */
public class PhoneNumberActivity extends ErrorHandlingActivity {
    private static final String EXTRA_VERIFYING = "co.ralmevan.assistant.verifying";

    private EditText phoneField;
    private EditText codeField;

    /** verifying: opened to verify the number before an action that needs it (the title says so). */
    public static Intent createIntent(Context context, boolean verifying) {
        return new Intent(context, PhoneNumberActivity.class).putExtra(EXTRA_VERIFYING, verifying);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);
        setTitle(getIntent().getBooleanExtra(EXTRA_VERIFYING, false) ? R.string.phone_verify_title : R.string.phone_number_title);
        phoneField = findViewById(R.id.phone_number_field);
        codeField = findViewById(R.id.code_field);
        findViewById(R.id.send_code_button).setOnClickListener(v -> {
            // An empty field is flagged on the field itself and no request is made.
            if (phoneField.length() == 0) {
                phoneField.setError(getString(R.string.phone_number_required));
                return;
            }
            // Set before the request and cleared in both callbacks, so the buttons come back on
            // success or failure.
            setLoading(true);
            ApiClient.getInstance().requestPhoneVerifyCode(fullNumber(), new ApiCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    setLoading(false);
                    Toast.makeText(PhoneNumberActivity.this, R.string.phone_code_sent, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(ApiError error) {
                    setLoading(false);
                    handleError(error);
                }
            });
        });
        findViewById(R.id.verify_button).setOnClickListener(v -> {
            if (codeField.length() == 0) {
                codeField.setError(getString(R.string.phone_code_required));
                return;
            }
            setLoading(true);
            ApiCallback<Account> callback = new ApiCallback<Account>() {
                @Override
                public void onSuccess(Account account) {
                    setLoading(false);
                    AccountManager.getInstance().updateAccount(account);
                    Toast.makeText(PhoneNumberActivity.this, R.string.phone_verified, Toast.LENGTH_SHORT).show();
                    // Closes only after the verified account is stored; a failure keeps the screen
                    // open for another try.
                    finish();
                }

                @Override
                public void onFailure(ApiError error) {
                    setLoading(false);
                    handleError(error);
                }
            };
            // The number is rebuilt from the field here rather than kept from the first step, so
            // editing the field between steps changes which number is verified.
            FormBody body = new FormBody.Builder().add("phone_number", fullNumber()).add("code", codeField.getText().toString()).build();
            Request request = new Request.Builder().url(ServerManager.getInstance().getBaseUrl() + "/api/v2/phone-verify/").post(body).build();
            ApiClient apiClient = ApiClient.getInstance();
            // Sent on ApiClient's own OkHttp client; VerifiedAccountCallback is given both the
            // client and the callback above that receives the Account.
            apiClient.client.newCall(request).enqueue(new VerifiedAccountCallback(apiClient, callback));
        });
    }

    /** "+60 123456789": the calling code of the account's region, then the number as typed. */
    private String fullNumber() {
        // Reads the signed-in account's region each time it is called.
        String region = AccountManager.getInstance().account.profile.region.country.regionCode;
        // libphonenumber maps a region code to its calling code, e.g. "MY" to 60; an unknown
        // region gives 0.
        int code = PhoneNumberUtil.createInstance(getApplicationContext()).getCountryCodeForRegion(region);
        // The typed text is trimmed but otherwise sent as entered, after a space: region "MY" and
        // " 123456789 " give "+60 123456789".
        return String.format(Locale.US, "+%d %s", code, phoneField.getText().toString().trim());
    }

    /**
     * Toggles the spinner and both buttons together, so a second tap cannot start another request
     * while one is running.
     */
    private void setLoading(boolean loading) {
        findViewById(R.id.progress_bar).setVisibility(loading ? View.VISIBLE : View.GONE);
        findViewById(R.id.send_code_button).setEnabled(!loading);
        findViewById(R.id.verify_button).setEnabled(!loading);
    }
}
