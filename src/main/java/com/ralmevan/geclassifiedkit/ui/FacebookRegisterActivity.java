/*
 * Collects a username, an email, an optional avatar and, in some countries, a city for a user
 * arriving with a Facebook access token, then posts them as a multipart form to the server's
 * Facebook registration endpoint. A caller builds the launching intent with newIntent, and
 * onCreate reads those extras back: the Facebook id selects a profile picture to preload and the
 * email prefills its field. Picker screens for the avatar and the city report back through
 * onActivityResult into the shared avatarHolder and city fields, which attemptRegister later reads
 * when it builds the request. On success the activity finishes with the account as JSON and the
 * token as extras, which getAccount and getToken read back out of the result intent.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.ResourceIds;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.RegisterCallback;
import com.ralmevan.geclassifiedkit.api.response.AuthResponse;
import com.ralmevan.geclassifiedkit.engine.AppImageEngine;
import com.ralmevan.geclassifiedkit.holder.AvatarHolder;
import com.ralmevan.geclassifiedkit.manager.CountryManager;
import com.ralmevan.geclassifiedkit.manager.DeviceManager;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.model.City;
import com.ralmevan.geclassifiedkit.image.ImageUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class FacebookRegisterActivity extends ErrorHandlingActivity {
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$",
                            Pattern.CASE_INSENSITIVE);
    // Username takes Latin letters, digits, underscores and Chinese characters.
    private static final Pattern USERNAME_PATTERN =
            Pattern.compile("^[a-z0-9_\u4e00-\u9fa5]{2,16}$", Pattern.CASE_INSENSITIVE);

    /**
     * Intent extra keys that newIntent writes and onCreate reads; the result extras use separate
     * literal keys with the same prefix.
     */
    private final static String ACCESS_TOKEN = "co.ralmevan.assistant.access_token";
    private final static String FACEBOOK_ID = "co.ralmevan.assistant.facebook_id";
    private final static String FACEBOOK_EMAIL = "co.ralmevan.assistant.facebook_email";

    /**
     * The request code when calling startActivityForResult to match against in
     * onActivityResult(...).
     */
    private static final int REQUEST_CODE_CHOOSE = 0;
    /**
     * Both request codes are distinct so onActivityResult can tell the avatar picker's result from
     * the city picker's.
     */
    private static final int REQUEST_CODE_CHOOSE_CITY = 1;

    // Facebook access token passed in by the caller.
    private String accessToken;

    // UI references.
    private EditText emailEdit;
    private EditText usernameEdit;
    private EditText cityEdit;
    private TextInputLayout cityLayout;
    private ProgressBar progressBar;
    private View formView;
    Button submitButton;
    private ImageView avatarView;
    private Button avatarButton;

    /**
     * Holds two candidate avatars: one the user picked (selected) and one downloaded from Facebook
     * (downloaded). When both are set, registration uploads the selected one.
     */
    private AvatarHolder avatarHolder;

    /**
     * Null until the city picker returns a result; attemptRegister treats null as missing when a
     * city is required.
     */
    private City city;

    /**
     * Kept in a field so the target has a strong reference, since Picasso holds targets weakly and
     * a local one could be collected before the download finishes.
     */
    Target avatarTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Drops the downloaded picture if the user has already chosen an image, so a slow
            // download cannot overwrite that choice on screen or in the upload.
            if (avatarHolder.selected == null) {
                avatarHolder.downloaded = bitmap;
                avatarView.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            avatarView.setImageDrawable(placeHolderDrawable);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            avatarView.setImageDrawable(errorDrawable);
        }
    };

    /**
     * The email extra is left out when empty, so onCreate leaves the email field blank instead of
     * filling it with an empty string.
     */
    public static Intent newIntent(Context context, String accessToken, String facebookId,
                                   String facebookEmail) {
        Intent intent = new Intent(context, FacebookRegisterActivity.class);
        intent.putExtra(ACCESS_TOKEN, accessToken);
        intent.putExtra(FACEBOOK_ID, facebookId);
        if (!TextUtils.isEmpty(facebookEmail)) {
            intent.putExtra(FACEBOOK_EMAIL, facebookEmail);
        }
        return intent;
    }

    /**
     * Parses the account JSON that onSuccess puts in the result intent; returns null when that
     * extra is absent, as after a cancelled registration.
     */
    public static Account getAccount(Intent intent) {
        String accountExtra = intent.getStringExtra("co.ralmevan.assistant.account");
        if (accountExtra != null) {
            Gson gson = new Gson();
            Account account = gson.fromJson(accountExtra, Account.class);
            return account;
        }
        return null;
    }

    /**
     * Returns null when the result carries no token extra.
     */
    public static String getToken(Intent intent) {
        return intent.getStringExtra("co.ralmevan.assistant.token");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.Layout.activity_facebook_register);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // Stored for attemptRegister, which sends it as the access_token form field.
        accessToken = intent.getStringExtra(ACCESS_TOKEN);

        avatarHolder = new AvatarHolder();

        progressBar = (ProgressBar)findViewById(ResourceIds.Id.register_progress);
        formView = findViewById(ResourceIds.Id.register_form);

        avatarView = (ImageView)findViewById(ResourceIds.Id.avatar_image);
        String facebookId = getIntent().getStringExtra(FACEBOOK_ID);
        if (!TextUtils.isEmpty(facebookId)) {
            // Requests a 640 by 640 square profile picture for the given Facebook id.
            String avatarUrl =
                    String.format("https://graph.facebook.com/%s/picture?type=square&width=640&height=640", facebookId);
            RequestCreator creator =
                    Picasso.get().load(avatarUrl).placeholder(ResourceIds.DrawableRes.default_avatar)
                            .error(ResourceIds.DrawableRes.default_avatar);
            creator.noFade();
            RequestCreator taggedCreator = creator.tag(FacebookRegisterActivity.this);

            // Loads the profile picture into avatarTarget, using the memory cache when possible.
            // A cache hit delivers the bitmap right away, before onCreate returns, so
            // avatarTarget must already exist; being a field initialiser, it does.
            taggedCreator.into(avatarTarget);
        }
        else {
            avatarView.setImageResource(ResourceIds.DrawableRes.default_avatar);
        }

        avatarButton = (Button)findViewById(ResourceIds.Id.avatar_button);
        avatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Activity activity = FacebookRegisterActivity.this;
                // The picker is opened only after write-storage permission is granted; a denial
                // shows a dialog whose positive button opens this app's settings page.
                Dexter.withActivity(activity)
                        .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                Matisse.from(activity)
                                        .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF))
                                        .theme(ResourceIds.StyleRes.matisse_theme)
                                        .countable(false)
                                        .maxSelectable(1)
                                        .imageEngine(new AppImageEngine());

                                Intent intent = new Intent(FacebookRegisterActivity.this, AppMatisseActivity.class);
                                startActivityForResult(intent, REQUEST_CODE_CHOOSE);
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                new androidx.appcompat.app.AlertDialog.Builder(FacebookRegisterActivity.this)
                                        .setTitle(ResourceIds.StringRes.permission_denied_title)
                                        .setMessage(ResourceIds.StringRes.permission_denied_message)
                                        .setPositiveButton(ResourceIds.StringRes.settings, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                // A "package" URI with this app's package name makes
                                                // the settings action open this app's detail screen.
                                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                                intent.setData(uri);
                                                startActivity(intent);
                                            }
                                        })
                                        .setNegativeButton(ResourceIds.StringRes.cancel, new DialogInterface.OnClickListener(){
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                // Goes straight on to the system permission prompt without showing
                                // a separate rationale first.
                                token.continuePermissionRequest();
                            }
                        })
                        .onSameThread()
                        .check();
            }
        });

        cityLayout = (TextInputLayout)findViewById(ResourceIds.Id.city_layout);
        cityEdit = (EditText)findViewById(ResourceIds.Id.city_edit);
        // The city field is shown and required under the same country condition that
        // attemptRegister checks, so a hidden field is never required.
        if (CountryManager.getInstance().isMalaysiaOrAustralia()) {
            // The focus listener opens the picker when the field first gains focus; the click
            // listener covers later taps while it is already focused, when no focus change fires.
            cityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if ((view == cityEdit) && hasFocus) {
                        Intent intent = CityActivity.newIntent(FacebookRegisterActivity.this);
                        startActivityForResult(intent, REQUEST_CODE_CHOOSE_CITY);
                    }
                }
            });

            cityEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = CityActivity.newIntent(FacebookRegisterActivity.this);
                    startActivityForResult(intent, REQUEST_CODE_CHOOSE_CITY);
                }
            });
        }
        else {
            cityLayout.setVisibility(View.GONE);
        }

        emailEdit = (EditText)findViewById(ResourceIds.Id.email_edit);
        String emailExtra = getIntent().getStringExtra(FACEBOOK_EMAIL);
        if (!TextUtils.isEmpty(emailExtra)) {
            emailEdit.setText(emailExtra);
        }

        usernameEdit = (EditText)findViewById(ResourceIds.Id.username_edit);
        usernameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is what a hardware Enter key reports, so both the soft keyboard's Done
                // action and Enter submit the form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    // The Enter key reports both its down and its up here; the up is consumed
                    // without submitting a second time.
                    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });

        submitButton = (Button)findViewById(ResourceIds.Id.register_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        TextView termsText = (TextView) findViewById(ResourceIds.Id.terms_text);
        String termsUrl = getString(ResourceIds.StringRes.terms_url);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(ResourceIds.StringRes.terms_prefix));
        // Marks where the link text begins. For a 20-character prefix, the URL span covers offsets
        // 20 up to the full length, so only the link text is clickable.
        int start = ssb.length();
        ssb.append(getString(ResourceIds.StringRes.terms_link));
        ssb.setSpan(new URLSpan(termsUrl), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsText.setText(ssb);
        // Without LinkMovementMethod the URLSpan would be drawn but taps on it would not open the
        // link.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick from either picker returns here and keeps whatever avatar or city was
        // set before.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_CHOOSE) {
            if (data == null) {
                return;
            }
            // Only the first URI is used, matching the single selection the picker allows.
            List<Uri> selected = Matisse.obtainResult(data);
            if (selected.size() > 0) {
                Uri uri = selected.get(0);
                Bitmap bitmap = ImageUtils.loadBitmap(uri);
                // If the image cannot be loaded, the previous avatar and the holder's selection
                // are left as they were.
                if (bitmap != null) {
                    avatarHolder.selected = bitmap;
                    avatarView.setImageBitmap(bitmap);
                }
            }
        }
        else if (requestCode == REQUEST_CODE_CHOOSE_CITY) {
            if (data == null) {
                return;
            }
            // City is set only from the picker's result, so text typed into the field alone never
            // satisfies the city check.
            city = CityActivity.getCity(data);
            cityEdit.setText(city.name);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added here; the only handled item is the up arrow enabled in onCreate.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Finishing without setResult returns RESULT_CANCELED to the caller.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress UI and hides the registration form.
     */
    private void showProgress(final boolean show) {
        // Both views are animated over the platform's short animation time, in opposite
        // directions.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set up front so the change takes effect at once, and set again when the
        // animation ends so the final state matches show.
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

    /**
     * Validates every field before sending anything. On the first failure it shows an error and
     * moves focus instead of submitting; otherwise it locks the form and sends one registration
     * request.
     */
    private void attemptRegister() {
        // Reset errors.
        cityEdit.setError(null);
        emailEdit.setError(null);
        usernameEdit.setError(null);

        String email = emailEdit.getText().toString();
        String username = usernameEdit.getText().toString();
        // Only the username is trimmed; the email is matched exactly as typed, so a leading space
        // makes it fail the pattern.
        username = username.trim();

        boolean cancel = false;
        // Later checks overwrite focusView, so focus goes to the last failing field in the order
        // username, email, city. For example, an empty username together with a bad email focuses
        // the email field.
        View focusView = null;

        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            usernameEdit.setError(getString(ResourceIds.StringRes.error_username_required));
            focusView = usernameEdit;
            cancel = true;
        } else if (!USERNAME_PATTERN.matcher(username).matches()) {
            usernameEdit.setError(getString(ResourceIds.StringRes.error_invalid_username));
            focusView = usernameEdit;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailEdit.setError(getString(ResourceIds.StringRes.error_email_required));
            focusView = emailEdit;
            cancel = true;
        } else if (!EMAIL_PATTERN.matcher(email).matches()) {
            emailEdit.setError(getString(ResourceIds.StringRes.error_invalid_email));
            focusView = emailEdit;
            cancel = true;
        }

        // Check for city
        boolean isCityRequired = CountryManager.getInstance().isMalaysiaOrAustralia();
        if (isCityRequired) {
            if (city == null) {
                cityEdit.setError(getString(ResourceIds.StringRes.error_city_required));
                focusView = cityEdit;
                cancel = true;
            }
        }

        if (cancel) {
            // focusView is non-null here because every branch that sets cancel also sets it.
            focusView.requestFocus();
        } else {
            hideKeyboard();

            // Disabling the button keeps a second tap from sending a duplicate request while this
            // one is in flight.
            submitButton.setEnabled(false);
            showProgress(true);

            // Falls back to 1 only when no city was picked, which validation allows only where a
            // city is not required.
            int cityId = (city != null) ? city.id : 1;
            final ApiClient apiClient = ApiClient.getInstance();
            final AvatarHolder avatarHolderCopy = avatarHolder;
            String accessTokenCopy = accessToken;
            MultipartBody.Builder formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("email", email)
                    .addFormDataPart("username", username)
                    .addFormDataPart("access_token", accessTokenCopy)
                    .addFormDataPart("city_id", Integer.toString(cityId))
                    .addFormDataPart("client", "android")
                    .addFormDataPart("device_id", DeviceManager.getInstance().deviceId);
            // A picked image wins over the Facebook picture. With neither set, the form is sent
            // with no avatar part.
            if (avatarHolderCopy.selected != null) {
                byte[] data = ImageUtils.compress(avatarHolderCopy.selected);
                formBody.addFormDataPart("avatar", "avatar.jpg",
                           RequestBody.create(ApiClient.jpegMediaType, data, 0, data.length));
            }
            else if (avatarHolderCopy.downloaded != null){
                Bitmap bitmap = avatarHolderCopy.downloaded;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The downloaded bitmap is encoded as JPEG at quality 100, while a picked image
                // goes through ImageUtils.compress instead.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                byte[] data = out.toByteArray();
                formBody.addFormDataPart("avatar", "avatar.jpg",
                           RequestBody.create(ApiClient.jpegMediaType, data, 0, data.length));
            }
            MultipartBody requestBody = formBody.build();
            // The server address setting is the URL prefix.
            String registerUrl = CountryManager.getInstance().getBaseUrl() + "/api/v2/facebook-auth-register/";
            Request request = new Request.Builder().url(registerUrl).method("POST", requestBody).build();
            // onSuccess casts its data to AuthResponse, so the RegisterCallback wrapper must
            // deliver a value of that type.
            apiClient.client.newCall(request).enqueue(new RegisterCallback(apiClient, new ApiCallback() {
                @Override
                public void onSuccess(Object data) {
                    AuthResponse authResponse = (AuthResponse)data;
                    Toast.makeText(FacebookRegisterActivity.this,
                            ResourceIds.StringRes.register_success, Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(true);
                    Intent intent = new Intent();
                    Gson gson = new Gson();
                    // These extras are what getAccount and getToken read back on the caller's
                    // side.
                    String json = gson.toJson(authResponse.account, Account.class);
                    intent.putExtra("co.ralmevan.assistant.account", json);
                    intent.putExtra("co.ralmevan.assistant.token", authResponse.token);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onError(ApiError error) {
                    // Restores the form and re-enables the button so the user can fix the input
                    // and submit again.
                    showProgress(false);
                    submitButton.setEnabled(true);
                    FacebookRegisterActivity.this.handleError(error);
                }
            }));
        }
    }
}
