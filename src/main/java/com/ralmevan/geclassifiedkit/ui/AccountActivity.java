package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.response.AuthResponse;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.model.Account;

/**
 * The log-in screen, opened where a request needs an account (a 401 while logged in, a guest's
 * action). A log-in, or an account made in RegisterActivity, is kept by AccountManager, the API
 * client then signs its requests with the token, and the screen finishes with RESULT_OK.
 */
public class AccountActivity extends ErrorHandlingActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, AccountActivity.class);
    }

    public static Intent createIntent(Context context) {
        return newIntent(context);
    }

    private View progressBar;
    private View formView;
    private EditText usernameField;
    private EditText passwordField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.account_progress);
        formView = findViewById(R.id.account_form);
        usernameField = findViewById(R.id.account_username);
        passwordField = findViewById(R.id.account_password);
        passwordField.setOnEditorActionListener((view, id, event) -> {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                // The Enter key reports both its down and its up here; the up is consumed
                // without logging in a second time.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                submit();
                return true;
            }
            return false;
        });
        findViewById(R.id.account_login_button).setOnClickListener(view -> submit());
        findViewById(R.id.account_register_button).setOnClickListener(
                view -> startActivityForResult(RegisterActivity.createIntent(this), 0));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            login(RegisterActivity.getAccountExtra(data), RegisterActivity.getTokenExtra(data));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Each empty field shows its error and nothing is sent; otherwise the credentials go to the server. */
    private void submit() {
        usernameField.setError(null);
        passwordField.setError(null);
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();

        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
        }
        if (TextUtils.isEmpty(username)) {
            usernameField.setError(getString(R.string.error_field_required));
            focusView = usernameField;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        hideKeyboard();
        showProgress(true);
        ApiClient.getInstance().login(username, password, new ApiCallback<AuthResponse>() {
            @Override
            public void onSuccess(AuthResponse response) {
                login(response.account, response.token);
            }

            @Override
            public void onFailure(ApiError error) {
                showProgress(false);
                handleError(error);
            }
        });
    }

    private void login(Account account, String token) {
        AccountManager.getInstance().login(account, token);
        ApiClient.getInstance().setToken(token);
        Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    private void showProgress(boolean show) {
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
