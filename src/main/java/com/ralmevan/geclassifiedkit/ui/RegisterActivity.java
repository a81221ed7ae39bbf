/*
 * Runs the sign-up screen: it collects a city, email, username and password, checks them locally,
 * then posts them as a form to the register endpoint and hands the new account back to whoever
 * started it. The city field shows only when CountryManager reports Malaysia or Australia; there
 * it opens CityActivity, and the chosen City comes back through onActivityResult into the city
 * field, which submit later reads. submit marks every invalid field, or hides the form behind a
 * progress bar and enqueues the request. On success the account JSON, password and token go into
 * the result Intent that getAccountExtra and getTokenExtra read back.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geclassifiedkit.ResourceIds;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.ApiClient.RegisterCallback;
import com.ralmevan.geclassifiedkit.api.response.AuthResponse;
import com.ralmevan.geclassifiedkit.manager.CountryManager;
import com.ralmevan.geclassifiedkit.manager.DeviceManager;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.model.City;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;

public class RegisterActivity extends ErrorHandlingActivity {

  public static Intent createIntent(Context context) {
    return new Intent(context, RegisterActivity.class);
  }

  /**
   * Reads the account that the success callback stores as Gson JSON under this key in the result
   * Intent; returns null when the extra is absent.
   */
  public static Account getAccountExtra(Intent intent) {
    String json = intent.getStringExtra("co.ralmevan.assistant.account");
    if (json != null) {
      return new Gson().fromJson(json, Account.class);
    } else {
      return null;
    }
  }

  /**
   * Returns the token stored under this key by the success callback, or null when the Intent lacks
   * it.
   */
  public static String getTokenExtra(Intent intent) {
    String token = intent.getStringExtra("co.ralmevan.assistant.token");
    return token;
  }

  private ProgressBar progressBar;
  private View formView;

  private TextInputLayout cityLayout;
  private EditText cityField;
  private EditText emailField;
  private EditText usernameField;
  private EditText passwordField;
  private EditText passwordConfirmField;
  Button submitButton;

  /**
   * Set only by a CityActivity result; stays null where the city field is hidden, and submit then
   * sends the default city id.
   */
  private City city;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ResourceIds.Layout.activity_register);

    ActionBar actionBar = getDelegate().getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    progressBar = (ProgressBar) findViewById(ResourceIds.Id.register_progress);
    formView = findViewById(ResourceIds.Id.register_form);

    cityLayout = (TextInputLayout) findViewById(ResourceIds.Id.city_layout);
    cityField = (EditText) findViewById(ResourceIds.Id.city);
    if (CountryManager.getInstance().isMalaysiaOrAustralia()) {
      // Focus and click both open the picker with request code 0: focus catches the first tap or
      // keyboard navigation into the field, and click catches taps while it already has focus.
      cityField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (v == cityField && hasFocus) {
            Intent intent = CityActivity.createIntent(RegisterActivity.this);
            startActivityForResult(intent, 0);
          }
        }
      });
      cityField.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = CityActivity.createIntent(RegisterActivity.this);
          startActivityForResult(intent, 0);
        }
      });
    } else {
      cityLayout.setVisibility(View.GONE);
    }
    emailField = (EditText) findViewById(ResourceIds.Id.email);
    usernameField = (EditText) findViewById(ResourceIds.Id.username);
    passwordField = (EditText) findViewById(ResourceIds.Id.password);
    passwordConfirmField = (EditText) findViewById(ResourceIds.Id.password_confirm);
    passwordConfirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // IME_NULL is what the Enter key reports, with a KeyEvent attached; the Done action
        // usually arrives with a null event.
        if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
          // The Enter key reports both its down and its up here; the up is consumed without
          // submitting a second time.
          if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            return true;
          }
          submit();
          return true;
        }
        return false;
      }
    });

    submitButton = (Button) findViewById(ResourceIds.Id.register_button);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        submit();
      }
    });

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent extras) {
    super.onActivityResult(requestCode, resultCode, extras);

    // A cancelled picker leaves any earlier city and its text unchanged.
    if (resultCode != RESULT_OK) {
      return;
    }

    switch (requestCode) {
      case 0: {

        if (extras == null) {
          return;
        }

        // Request code 0 is the city picker started from the city field listeners.
        city = CityActivity.getCityExtra(extras);
        cityField.setText(city.name);
        break;
      }
      default: {
        break;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(ResourceIds.MenuRes.menu_register, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
      return true;
    } else if (id == ResourceIds.Id.action_contact) {
      // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; if none is
      // installed, the catch shows a toast instead of crashing.
      Intent intent = new Intent(Intent.ACTION_SENDTO);
      intent.setData(Uri.parse("mailto:"));
      intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
          getString(ResourceIds.StringRes.contact_email)
      });
      // Builds a subject such as "[AppName v1.2]" from the app name string and the installed
      // version name.
      intent.putExtra(Intent.EXTRA_SUBJECT, String.format("[%s v%s]",
          getString(ResourceIds.StringRes.app_name),
          AppInfo.getInstance().versionName));
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(this, ResourceIds.StringRes.no_email_app, Toast.LENGTH_SHORT).show();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private static final Pattern EMAIL_PATTERN = Pattern.compile(
      "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$",
      Pattern.CASE_INSENSITIVE);
  /**
   * Case-insensitive: 2 to 16 characters, each a letter, digit, underscore or a character in the
   * given Unicode range, so "a" is too short and "john doe" fails on the space.
   */
  private static final Pattern USERNAME_PATTERN =
      Pattern.compile("^[a-z0-9_\u4e00-\u9fa5]{2,16}$", Pattern.CASE_INSENSITIVE);

  /**
   * Swaps the form and the spinner with a short fade. Visibility is set at once and again when the
   * animation ends, and each call replaces the previous animation listener, so the last call
   * decides the final state.
   */
  private void showProgress(boolean show) {
    int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

    formView.setVisibility(show ? View.GONE : View.VISIBLE);
    formView.animate().setDuration(shortAnimTime).alpha(
        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
      }
    });

    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    progressBar.animate().setDuration(shortAnimTime).alpha(
        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
      }
    });
  }

  private void submit() {
    // Reset errors
    cityField.setError(null);
    emailField.setError(null);
    usernameField.setError(null);
    passwordField.setError(null);
    passwordConfirmField.setError(null);

    // Store values
    String email = emailField.getText().toString();
    // Only the username is trimmed: a trailing space makes an email fail EMAIL_PATTERN, and spaces
    // in a password count toward its length.
    String username = usernameField.getText().toString().trim();
    String password = passwordField.getText().toString();
    String passwordConfirm = passwordConfirmField.getText().toString();

    boolean cancel = false;

    // All four checks run so every bad field shows its error, but each failing check overwrites
    // focusView. Focus therefore lands on the last failing one, in the order password, username,
    // email, city.
    View focusView = null;

    // Password
    if (TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordConfirm)) {
      passwordField.setError(getString(ResourceIds.StringRes.error_password_required));
      focusView = passwordField;
      cancel = true;
    } else if (!password.equals(passwordConfirm)) {
      passwordField.setError(getString(ResourceIds.StringRes.error_passwords_mismatch));
      focusView = passwordField;
      cancel = true;
    } else if (password.length() < 8) {
      // Reached only when both password fields are filled and equal; lengths 8 to 16 pass, so 8
      // characters is accepted and 17 falls to the next branch.
      passwordField.setError(getString(ResourceIds.StringRes.error_password_too_short));
      focusView = passwordField;
      cancel = true;
    } else if (password.length() > 16) {
      passwordField.setError(getString(ResourceIds.StringRes.error_password_too_long));
      focusView = passwordField;
      cancel = true;
    }

    // Username
    if (TextUtils.isEmpty(username)) {
      usernameField.setError(getString(ResourceIds.StringRes.error_username_required));
      focusView = usernameField;
      cancel = true;
    } else if (!USERNAME_PATTERN.matcher(username).matches()) {
      usernameField.setError(getString(ResourceIds.StringRes.error_invalid_username));
      focusView = usernameField;
      cancel = true;
    }

    // Email
    if (TextUtils.isEmpty(email)) {
      emailField.setError(getString(ResourceIds.StringRes.error_email_required));
      focusView = emailField;
      cancel = true;
    } else if (!EMAIL_PATTERN.matcher(email).matches()) {
      emailField.setError(getString(ResourceIds.StringRes.error_invalid_email));
      focusView = emailField;
      cancel = true;
    }

    // City
    if (CountryManager.getInstance().isMalaysiaOrAustralia() && city == null) {
      // The city is required only in the same countries where the field is shown; typed text
      // doesn't count, only a City chosen in the picker.
      cityField.setError(getString(ResourceIds.StringRes.error_city_required));
      focusView = cityField;
      cancel = true;
    }

    // Whenever cancel is true, at least one check also set focusView, so it is non-null here.
    if (cancel) {
      // There was an error. Don't attempt register and focus the form
      focusView.requestFocus();
    } else {
      // Hide keyboard
      hideKeyboard();

      // Blocks a second submit while the request is pending; both callbacks enable it again.
      submitButton.setEnabled(false);

      showProgress(true);

      // Where the city field is hidden, city is always null and city id 1 is sent.
      int cityId = 1;
      if (city != null) {
        cityId = city.id;
      }

      ApiClient client = ApiClient.getInstance();
      // password2 gets the password value, which the mismatch check has already shown to equal the
      // confirm field.
      FormBody formBody = new FormBody.Builder()
          .add("email", email)
          .add("username", username)
          .add("password1", password)
          .add("password2", password)
          .add("agreement", Boolean.toString(true))
          .add("city_id", Integer.toString(cityId))
          .add("client", "android")
          .add("device_id", DeviceManager.getInstance().deviceId)
          .build();
      // The URL starts with the server address setting.
      Request request = new Request.Builder()
          .url(CountryManager.getInstance().getBaseUrl() + "/api/v2/register/")
          .method("POST", formBody)
          .build();
      // enqueue runs the call asynchronously; RegisterCallback receives the ApiClient and hands
      // the outcome to the ApiCallback below.
      Call call = client.client.newCall(request);
      call.enqueue(new RegisterCallback(client, new ApiCallback() {
        @Override
        public void onSuccess(Object response) {
          AuthResponse authResp = (AuthResponse) response;

          Toast.makeText(RegisterActivity.this, ResourceIds.StringRes.register_success, Toast.LENGTH_SHORT).show();

          submitButton.setEnabled(true);

          Intent result = new Intent();
          result.putExtra("co.ralmevan.assistant.account",
              new Gson().toJson(authResp.account, Account.class));
          result.putExtra("co.ralmevan.assistant.password", password);
          result.putExtra("co.ralmevan.assistant.token", authResp.token);
          // The caller gets the account, password and token together; only the account and token
          // have reader helpers here.
          setResult(RESULT_OK, result);

          finish();
        }

        @Override
        public void onFailure(ApiError error) {
          // Only a failure restores the form; on success the activity finishes with the spinner
          // still showing.
          showProgress(false);

          submitButton.setEnabled(true);

          handleError(error);
        }
      }));
    }
  }
}
