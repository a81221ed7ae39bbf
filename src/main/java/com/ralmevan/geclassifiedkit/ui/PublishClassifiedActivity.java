/*
 * Builds and submits the form for publishing a new classified in the category passed in the launch
 * intent. onCreate decodes that category, fetches the listing settings for it, flattens their
 * attribute groups into the attributes list and lets AttributeAdapter draw one photo row followed
 * by one row per attribute. Row listeners and onActivityResult write user input back into each
 * Attribute and into the title, price, location, postalCode, description and phoneNumber fields.
 * The publish menu action later validates these and posts them as a multipart form. The
 * verification banner and the publish gate both read formConfig.phoneVerify and the account's
 * verification flags, refreshed through accountReceiver.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.hash.HashUtils;
import com.ralmevan.geappkit.listingkit.draft.PendingImage;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.AttributeFormFieldType;
import com.ralmevan.geappkit.listingkit.model.AttributeGroup;
import com.ralmevan.geappkit.listingkit.model.AttributeOption;
import com.ralmevan.geappkit.listingkit.model.AttributeType;
import com.ralmevan.geappkit.listingkit.model.ListingSettings;
import com.ralmevan.geappkit.listingkit.model.Location;
import com.ralmevan.geappkit.listingkit.ui.MultipleChoiceActivity;
import com.ralmevan.geappkit.listingkit.ui.SingleChoiceActivity;
import com.ralmevan.geappkit.listingkit.ui.viewholder.ChoiceViewHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholder.DatePickerViewHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholder.DescriptionViewHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholder.GridChoiceViewHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholder.PhotoPickerViewHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholder.SwitchViewHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholder.TextFieldViewHolder;
import com.ralmevan.geappkit.listingkit.format.OptionFormatter;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.text.TextFormat;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geappkit.ui.viewholder.FallbackViewHolder;
import com.ralmevan.geclassifiedkit.ResourceIds;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.ClassifiedCreateCallback;
import com.ralmevan.geclassifiedkit.engine.AppImageEngine;
import com.ralmevan.geclassifiedkit.image.ImageUtils;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.manager.CountryManager;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.ClassifiedDetail;
import com.ralmevan.geclassifiedkit.model.Store;
import com.ralmevan.geclassifiedkit.model.Country;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Adapter position 0 is the photo picker and a position p greater than 0 maps to attributes.get(p
 * - 1), so every notifyItemChanged call for an attribute adds 1 to its list index.
 */
public class PublishClassifiedActivity extends ErrorHandlingActivity {

    /**
     * Bitmaps chosen so far, in the order picked; list index i becomes the multipart parts photo_i
     * and photo_i_hash. The picker listeners cap it at 8, and publishing needs at least one.
     */
    private ArrayList<Bitmap> photos = new ArrayList<>();
    private ProgressBar progressBar;
    private ViewGroup formContainer;
    /**
     * Banner asking the user to verify; the settings callback and accountReceiver show or hide it
     * by the same rule.
     */
    ViewGroup verifyContainer;
    TextView verifyLabel;
    /**
     * Hosts AttributeAdapter; several callbacks fetch the adapter back from here and cast it
     * before notifying rows.
     */
    RecyclerView recyclerView;
    /**
     * Used only to turn the account's region code into a calling code when the phone number is
     * prefixed at publish time.
     */
    private PhoneNumberUtil phoneUtil;
    /**
     * Decoded from the launch intent in onCreate; its id selects the settings to load and is sent
     * as the category part.
     */
    private Category category;


    // MARK: - Intent
    public static Intent createIntent(Context context, Category category) {
        // Serializes the category to JSON with Gson under the same extra key that onCreate reads
        // back, so both sides depend on that key and on the Category class.
        Intent intent = new Intent(context, PublishClassifiedActivity.class);
        intent.putExtra("co.ralmevan.assistant.category", new Gson().toJson(category, Category.class));
        return intent;
    }
    /**
     * Reads the created classified that the publish success callback stores in the result intent
     * as JSON; returns null when that extra is absent.
     */
    public static ClassifiedDetail getClassifiedExtra(Intent intent) {
        String classifiedString = intent.getStringExtra("co.ralmevan.assistant.classified");
        if (classifiedString != null) {
            return new Gson().fromJson(classifiedString, ClassifiedDetail.class);
        }
        return null;
    }


    // MARK: - Properties

    ListingSettings formConfig;
    /**
     * These fields mirror what the user typed into rows of specific attribute types; the text
     * listeners in AttributeAdapter keep them in step with each Attribute.hint, and the publish
     * action reads them directly instead of scanning attributes.
     */
    private String title;
    private String price;
    /**
     * Starts empty and gets its address from the address row's text; a store picked on an address
     * row replaces the whole object, bringing a name and coordinates that publish sends only when
     * the name is non-empty.
     */
    private Location location = new Location();
    private String postalCode;
    /**
     * Initialised to an empty string; the publish step adds it as a form part directly, with no
     * null check like the one title gets.
     */
    private String description = "";
    /**
     * Local part only, as typed; the country calling code is prepended at publish time, and only
     * when this is non-empty.
     */
    String phoneNumber = "";
    /**
     * Flat list of rows: for each non-empty group, a synthetic header Attribute followed by that
     * group's attributes. Replaced wholesale when settings arrive; until then it is empty and the
     * adapter shows no rows at all.
     */
    List<Attribute> attributes = new ArrayList<>();




    // MARK: - View Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.Layout.activity_publish_classified);
        // Created once per screen; the publish step uses it only when a phone number has been
        // entered.
        phoneUtil = PhoneNumberUtil.createInstance(getApplicationContext());

        // Get extras
        String categoryString = getIntent().getStringExtra("co.ralmevan.assistant.category");
        // The settings request below reads category.id, so this screen relies on being launched
        // through createIntent with a category.
        if (categoryString != null) {
            category = new Gson().fromJson(categoryString, Category.class);
            if (category != null) {
                this.setTitle(category.name);
            }
        }

        // Subviews
        progressBar = findViewById(ResourceIds.Id.progress_bar);
        formContainer = findViewById(ResourceIds.Id.form_layout);
        verifyContainer = findViewById(ResourceIds.Id.verify_layout);
        verifyLabel = findViewById(ResourceIds.Id.verify_text_view);
        Button verifyButton = findViewById(ResourceIds.Id.verify_button);
        // Opens the verification screen that matches the loaded settings: phone verification when
        // formConfig.phoneVerify is set, email verification otherwise. Does nothing until the
        // settings have loaded and formConfig is non-null.
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formConfig != null) {
                    if (formConfig.phoneVerify) {
                        Intent intent = PhoneNumberActivity.createIntent(PublishClassifiedActivity.this, true);
                        startActivity(intent);
                    }
                    else {
                        Intent intent = EmailVerifyActivity.createIntent(PublishClassifiedActivity.this);
                        startActivity(intent);
                    }
                }
            }
        });

        // Recycler View
        recyclerView = findViewById(ResourceIds.Id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ListSetup.setup(this, recyclerView);
        // The adapter reads attributes and photos from this activity directly, so it starts empty
        // and is refreshed with notifyDataSetChanged once settings arrive.
        AttributeAdapter adapter = new AttributeAdapter();
        recyclerView.setAdapter(adapter);


        // Load settings from server
        showLoading(true);
        // The form stays hidden behind the progress bar while settings are fetched for this
        // category and the account's location, with the literal "creating" passed along.
        int locationId = AccountManager.getInstance().getLocationId();
        ApiClient.getInstance().getCategoryAttributes(category.id, "creating", locationId, new ApiCallback<ListingSettings>() {
            @Override
            public void onSuccess(ListingSettings data) {
                // Kept for the rest of the screen's life: the verify button, the publish gate, the
                // currency symbol on price rows and the attribute groups sent at publish all read
                // it.
                formConfig = data;

                // Add all attributes
                ArrayList<Attribute> attrs = new ArrayList<>();
                // Example: groups A with two attributes, B with none and C with one yield [A
                // header, a1, a2, C header, c1]; B is dropped, so the adapter shows 1 + 5 + 1 = 7
                // rows.
                for (AttributeGroup group : formConfig.attributeGroups) {
                    if (group.attributes.size() > 0) {
                        // The header carries only a name plus the group type and field type;
                        // getItemViewType maps it to view type 7, validation skips it, and the
                        // multipart loop never sees it because it walks formConfig.attributeGroups
                        // rather than this list.
                        Attribute attribute = new Attribute();
                        attribute.name = group.name;
                        attribute.type = (short)AttributeType.AttributeTypeGroup.mValue;
                        attribute.fieldType = (short)AttributeFormFieldType.AttributeFormFieldTypeAttributeGroup.mValue;
                        attrs.add(attribute);
                        attrs.addAll(group.attributes);
                    }
                }
                // Assigning a new list instead of editing the old one means the adapter learns of
                // the change only through the notifyDataSetChanged call below.
                attributes = attrs;

                // Set default phone number
                for (Attribute attribute : attributes) {
                    // Copies the current phoneNumber into the hint of the first phone-number row
                    // only; the break stops at that row.
                    if (attribute.type == AttributeType.AttributeTypePhoneNumber.mValue) {
                        attribute.hint = phoneNumber;
                        break;
                    }
                }

                // Show phone verification button
                if (formConfig != null) {
                    // With phoneVerify set, only a verified phone hides the banner; otherwise a
                    // verified email, identity or phone is enough. accountReceiver repeats this
                    // rule and the publish action enforces the same one.
                    if (formConfig.phoneVerify) {
                        verifyLabel.setText(ResourceIds.StringRes.phone_verification_prompt);
                        if (AccountManager.getInstance().account.isPhoneVerified()) {
                            verifyContainer.setVisibility(View.GONE);
                        }
                        else {
                            verifyContainer.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        verifyLabel.setText(ResourceIds.StringRes.email_verification_prompt);
                        if (AccountManager.getInstance().account.isEmailVerified() || AccountManager.getInstance().account.isIdentityVerified() || AccountManager.getInstance().account.isPhoneVerified()) {
                            verifyContainer.setVisibility(View.GONE);
                        }
                        else {
                            verifyContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Rebinds every row, including the photo row at position 0, which first appears
                // now because getItemCount stops returning 0.
                recyclerView.getAdapter().notifyDataSetChanged();
                showLoading(false);
            }

            @Override
            public void onFailure(ApiError error) {
                // On failure the form is shown again but with no rows, since attributes stays
                // empty, and the error goes to handleError.
                showLoading(false);
                handleError(error);
            }
        });


        // Hook up listeners
        BroadcastRegistry.getInstance().registerReceiver(accountReceiver, new IntentFilter("kAccountManagerChangedNotification"));
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreate, so account changes are no longer
        // delivered to this finished screen.
        BroadcastRegistry.getInstance().unregisterReceiver(accountReceiver);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are assigned in this class: 0 for the photo picker, 1 for single choice, 2
        // for multiple choice and 3 for the store picker. Cancelled results and missing data are
        // ignored, leaving the form unchanged.
        super.onActivityResult(requestCode, resultCode, data);

        // Only handle successful results
        if (resultCode != RESULT_OK) return;

        // Check request code
        if (requestCode == 0) {
            if (data == null) return;
            // Each picked Uri is decoded into a Bitmap; a Uri that fails to decode is skipped, so
            // fewer photos than picked may be added.
            List<Uri> results = Matisse.obtainResult(data);
            for (Uri uri : results) {
                Bitmap bitmap = ImageUtils.loadBitmap(uri);
                if (bitmap != null) {
                    photos.add(bitmap);
                }
            }

            // Only position 0, the photo row, needs rebinding.
            AttributeAdapter adapter = (AttributeAdapter)recyclerView.getAdapter();
            adapter.notifyItemChanged(0);
        }
        else if (requestCode == 1) {
            if (data == null) return;
            // The position is the row index passed to SingleChoiceActivity.createIntent, that is,
            // an index into attributes, not an adapter position.
            int index = SingleChoiceActivity.getPosition(data);
            if (index >= 0) {
                Attribute attribute = attributes.get(index);
                AttributeOption defaultOption = SingleChoiceActivity.getSelectedOption(data);
                if (defaultOption != null) {
                    // The option name becomes the row's visible text, while defaultOption is what
                    // validation checks and what publish sends as attribute_<id>.
                    attribute.hint = defaultOption.name;
                    attribute.defaultOption = defaultOption;

                    AttributeAdapter adapter = (AttributeAdapter)recyclerView.getAdapter();
                    // Example: an attribute at list index 3 is drawn at adapter position 4.
                    adapter.notifyItemChanged(index + 1);
                }
            }
        }
        else if (requestCode == 2) {
            if (data == null) return;
            int index = MultipleChoiceActivity.getPosition(data);
            if (index >= 0) {
                // The returned attribute is read only for its options' checked flags; the row's
                // own Attribute in attributes is the one updated.
                Attribute pickedAttribute = MultipleChoiceActivity.getAttribute(data);
                if (pickedAttribute != null) {
                    Attribute attribute = attributes.get(index);

                    List<AttributeOption> defaultOptions = new ArrayList<>();
                    for (AttributeOption option : pickedAttribute.options) {
                        if (option.checked) {
                            defaultOptions.add(option);
                        }
                    }

                    // OptionFormatter joins the picked options into the row text; defaultOptions
                    // is what publish sends, one part per option, and it is empty if nothing was
                    // checked.
                    attribute.hint = OptionFormatter.join(defaultOptions);
                    attribute.defaultOptions = defaultOptions;

                    AttributeAdapter adapter = (AttributeAdapter) recyclerView.getAdapter();
                    adapter.notifyItemChanged(index + 1);
                }
            }
        }
        else if (requestCode == 3) {
            if (data == null) return;
            // As with the other pickers, the position is an index into attributes.
            int index = StorePickerActivity.getPosition(data);
            if (index >= 0) {
                Store storeItem = StorePickerActivity.getStore(data);
                if (storeItem != null) {
                    // The store's name, address and coordinates become a Location; the name is
                    // what the row displays.
                    Location storeLocation = new Location(storeItem.name, storeItem.address, storeItem.latitude, storeItem.longitude);
                    Attribute attribute = attributes.get(index);
                    attribute.hint = storeLocation.name;
                    // Only an address-type row replaces location; a store picked on any other row
                    // changes just that row's text.
                    if (attribute.type == AttributeType.AttributeTypeAddress.mValue) {
                        location = storeLocation;
                    }

                    AttributeAdapter adapter = (AttributeAdapter)recyclerView.getAdapter();
                    adapter.notifyItemChanged(index + 1);
                }
            }
        }
    }


    // MARK: - Menu Buttons
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the publish and close actions handled in onOptionsItemSelected.
        getMenuInflater().inflate(ResourceIds.MenuRes.menu_publish_classified, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Publishing runs fixed gates in order, each returning early with a dialog: account
        // verification, at least one photo, then required fields. Only after all three pass is the
        // form sent.
        if (id == ResourceIds.Id.action_publish) {
            hideKeyboard();

            // When settings have not loaded, formConfig is null and the verification gate is
            // skipped.
            if (formConfig != null) {
                if (formConfig.phoneVerify) {
                    if (!AccountManager.getInstance().account.isPhoneVerified()) {
                        // Returning true after showing the dialog stops this publish attempt;
                        // choosing verify opens PhoneNumberActivity, and the user publishes again
                        // after returning.
                        new AlertDialog.Builder(this)
                                .setTitle(ResourceIds.StringRes.alert_title)
                                .setMessage(ResourceIds.StringRes.phone_verification_required)
                                .setPositiveButton(ResourceIds.StringRes.verify, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = PhoneNumberActivity.createIntent(PublishClassifiedActivity.this, true);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(ResourceIds.StringRes.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        return true;
                    }
                }
                else if (!AccountManager.getInstance().account.isEmailVerified() && !AccountManager.getInstance().account.isIdentityVerified() && !AccountManager.getInstance().account.isPhoneVerified()) {
                    // Without required phone verification, any one of email, identity or phone
                    // verification lets the publish continue.
                    new AlertDialog.Builder(this)
                            .setTitle(ResourceIds.StringRes.alert_title)
                            .setMessage(ResourceIds.StringRes.email_verification_required)
                            .setPositiveButton(ResourceIds.StringRes.verify, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = EmailVerifyActivity.createIntent(PublishClassifiedActivity.this);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(ResourceIds.StringRes.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    return true;
                }
            }

            // At least one photo is required
            if (photos.size() == 0) {
                // Photos are checked before fields, so a missing photo is reported even when
                // fields are also missing.
                showAlert(getString(ResourceIds.StringRes.photo_required));
                return true;
            }

            // Lazy check for required fields
            for (Attribute attribute : attributes) {
                // Only the first failing row is reported. Single choice rows need a defaultOption
                // and date rows a date; switches, multiple choices and group headers never block;
                // every other required row, store picker included, needs non-empty hint text.
                if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.mValue) {
                    if (attribute.required && attribute.defaultOption == null) {
                        showAlert(String.format(getString(ResourceIds.StringRes.field_required_format), attribute.name));
                        return true;
                    }
                }
                else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeBoolean.mValue) {
                    // Do nothing
                }
                else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.mValue ||
                        attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleGridChoice.mValue) {
                    // Do nothing
                }
                else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeDatePicker.mValue) {
                    if (attribute.required && attribute.updatedAt == null) {
                        showAlert(String.format(getString(ResourceIds.StringRes.field_required_format), attribute.name));
                        return true;
                    }
                }
                else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeAttributeGroup.mValue) {
                    // Do nothing
                }
                else if (attribute.required && TextUtils.isEmpty(attribute.hint)) {
                    showAlert(String.format(getString(ResourceIds.StringRes.field_required_format), attribute.name));
                    return true;
                }
            }

            // Creating
            hideKeyboard();
            // From here the form stays hidden until the callback runs; the request itself is sent
            // asynchronously.
            showLoading(true);
            // Example: price text such as "$1,250" leaves "1250", which is parsed below to 1250.
            String priceDigits = TextFormat.stripNonNumeric(price);
            String fullPhoneNumber = phoneNumber;
            // The calling code comes from the account country's region code. Example: calling code
            // 1 and "5551234" give "+1 5551234"; an empty number is sent unchanged.
            if (!TextUtils.isEmpty(phoneNumber)) {
                Country country = AccountManager.getInstance().account.profile.region.country;
                int countryCode = phoneUtil.getCountryCodeForRegion(country.regionCode);
                fullPhoneNumber = String.format(Locale.US, "+%d %s", countryCode, phoneNumber);
            }
            ApiClient apiClient = ApiClient.getInstance();
            // parseInt needs digits within the int range; the integer row listener keeps typed
            // values within that range.
            int priceValue = Integer.parseInt(priceDigits);
            List<AttributeGroup> attributeGroups = formConfig.attributeGroups;
            // The success path notifies other screens through the
            // kPublishClassifiedSucceedNotification broadcast, returns the new classified as JSON
            // and closes; failure shows the form again so the user can retry.
            ApiCallback<ClassifiedDetail> callback = new ApiCallback<ClassifiedDetail>() {
                @Override
                public void onSuccess(ClassifiedDetail data) {
                    showLoading(false);
                    Toast.makeText(PublishClassifiedActivity.this, ResourceIds.StringRes.publish_succeeded, Toast.LENGTH_SHORT).show();

                    // Send broadcast
                    Intent intent = new Intent("kPublishClassifiedSucceedNotification");
                    BroadcastRegistry.getInstance().sendBroadcast(intent);

                    // Return the created classified
                    Intent resultIntent = new Intent();
                    // Stored under the key that getClassifiedExtra reads.
                    resultIntent.putExtra("co.ralmevan.assistant.classified", new Gson().toJson(data, ClassifiedDetail.class));
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }

                @Override
                public void onFailure(ApiError error) {
                    showLoading(false);
                    handleError(error);
                }
            };

            // Build multipart form
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // Fixed fields come first, each as a plain form part; the category part uses the id of
            // the category from the launch intent.
            builder.addFormDataPart("category", Integer.toString(category.id));
            // A title or address row that is absent, or optional and left untouched, sends an
            // empty value.
            builder.addFormDataPart("title", title != null ? title : "");
            // Sent as the parsed whole number, with currency symbol and separators already
            // removed.
            builder.addFormDataPart("price_value", Integer.toString(priceValue));
            builder.addFormDataPart("description", description);
            builder.addFormDataPart("address", location.address != null ? location.address : "");
            // This class assigns location.name only through the store picker, so these three parts
            // appear only after a store was chosen on an address row.
            if (!TextUtils.isEmpty(location.name)) {
                builder.addFormDataPart("place_name", location.name);
                builder.addFormDataPart("latitude", Double.toString(location.latitude));
                builder.addFormDataPart("longitude", Double.toString(location.longitude));
            }
            // When no postal code was typed, this part is left out entirely rather than sent
            // empty.
            if (!TextUtils.isEmpty(postalCode)) {
                builder.addFormDataPart("postal_code", postalCode);
            }
            // Always sent, and empty when no number was entered.
            builder.addFormDataPart("phone_number", fullPhoneNumber);

            // Only default attributes are sent as extra fields
            if (attributeGroups != null) {
                // Walks formConfig's groups rather than attributes, so synthetic headers are never
                // seen; the Attribute objects here are the same ones the rows edited, since
                // attributes was filled with addAll from these groups.
                for (AttributeGroup group : attributeGroups) {
                    for (Attribute attribute : group.attributes) {
                        // Only attributes of the default type become attribute_<id> parts; typed
                        // ones such as title, price or phone were already sent as fixed fields
                        // above.
                        if (attribute.type == AttributeType.AttributeTypeDefault.mValue) {
                            // Example: attribute id 42 gives the key attribute_42.
                            String key = String.format(Locale.US, "attribute_%d", attribute.id);
                            if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.mValue) {
                                if (attribute.defaultOption != null) {
                                    // An unanswered optional single choice sends nothing.
                                    builder.addFormDataPart(key, Integer.toString(attribute.defaultOption.id));
                                }
                            }
                            else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.mValue ||
                                    attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleGridChoice.mValue) {
                                if (attribute.defaultOptions != null) {
                                    for (AttributeOption option : attribute.defaultOptions) {
                                        // The same key is repeated once per option: options with
                                        // ids 3 and 7 on attribute 42 send attribute_42=3 and
                                        // attribute_42=7.
                                        builder.addFormDataPart(key, Integer.toString(option.id));
                                    }
                                }
                            }
                            else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeBoolean.mValue) {
                                // The switch row listener keeps the switch state in searchable,
                                // which goes out as "true" or "false".
                                builder.addFormDataPart(key, Boolean.toString(attribute.searchable));
                            }
                            else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeDatePicker.mValue) {
                                // updatedAt holds the picked day, set to local midnight by the
                                // date row listener, and goes out in ISO 8601 form.
                                builder.addFormDataPart(key, DateUtil.formatIso8601(attribute.updatedAt));
                            }
                            else if (!TextUtils.isEmpty(attribute.hint)) {
                                // Remaining rows send their text only when non-empty; integer rows
                                // drop formatting and any currency symbol, so "$2,000" goes out as
                                // "2000".
                                if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeInteger.mValue) {
                                    builder.addFormDataPart(key, TextFormat.stripNonNumeric(attribute.hint));
                                }
                                else {
                                    builder.addFormDataPart(key, attribute.hint);
                                }
                            }
                        }
                    }
                }
            }

            // Photos with their hashes
            for (int i = 0; i < photos.size(); i++) {
                // Each bitmap is compressed once and the same bytes feed both the file part and
                // its hash, so the hash matches exactly what is uploaded.
                byte[] bytes = ImageUtils.compress(photos.get(i));
                // Example: the third photo, index 2, goes out as part photo_2 with file name
                // photo_2.jpg.
                builder.addFormDataPart(String.format(Locale.US, "photo_%d", i),
                        String.format(Locale.US, "photo_%d.jpg", i),
                        RequestBody.create(ApiClient.jpegMediaType, bytes, 0, bytes.length));
                // A null hash leaves out only the photo_i_hash part; the photo itself is still
                // sent.
                String hash = HashUtils.hash(bytes);
                if (hash != null) {
                    builder.addFormDataPart(String.format(Locale.US, "photo_%d_hash", i), hash);
                }
            }

            // Posts to the current country's server URL on apiClient.client;
            // ClassifiedCreateCallback receives the raw response and passes the outcome to
            // callback.
            Request request = new Request.Builder()
                    .url(CountryManager.getInstance().getServerUrl() + "/api/v6/classifieds/")
                    .method("POST", builder.build())
                    .build();
            apiClient.client.newCall(request).enqueue(new ClassifiedCreateCallback(apiClient, callback));
            return true;
        }
        else if (id == ResourceIds.Id.action_close) {
            // Closing asks for confirmation; only the positive button finishes, and it sets no
            // result. With back disabled, this action is the user's way out.
            new AlertDialog.Builder(this)
                    .setTitle(ResourceIds.StringRes.close_title)
                    .setMessage(ResourceIds.StringRes.close_message)
                    .setPositiveButton(ResourceIds.StringRes.close_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(ResourceIds.StringRes.close_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // MARK: - Methods
    private void showLoading(final boolean status) {
        // Both fades use the platform's short animation duration.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is applied at once and again when each fade ends. setListener replaces any
        // listener left from an earlier call, so a quick second call decides the final state.
        formContainer.setVisibility(status ? View.GONE : View.VISIBLE);
        formContainer.animate().setDuration(shortAnimTime).alpha(status ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formContainer.setVisibility(status ? View.GONE : View.VISIBLE);
            }
        });

        progressBar.setVisibility(status ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(status ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(status ? View.VISIBLE : View.GONE);
            }
        });
    }


    // MARK: - Account Manager
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        // Fires on the account-changed broadcast registered in onCreate.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posting to the UI thread keeps the view changes on that thread, whichever thread
            // delivers the broadcast.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Before settings arrive there is no rule to apply, and the banner is left as
                    // it is.
                    if (formConfig != null) {
                        if (formConfig.phoneVerify) {
                            verifyLabel.setText(ResourceIds.StringRes.phone_verification_prompt);
                            if (AccountManager.getInstance().account.isPhoneVerified()) {
                                verifyContainer.setVisibility(View.GONE);
                            }
                            else {
                                verifyContainer.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            verifyLabel.setText(ResourceIds.StringRes.email_verification_prompt);
                            if (AccountManager.getInstance().account.isEmailVerified() || AccountManager.getInstance().account.isIdentityVerified() || AccountManager.getInstance().account.isPhoneVerified()) {
                                verifyContainer.setVisibility(View.GONE);
                            }
                            else {
                                verifyContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
        }
    };



    // MARK: - Custom Adapter
    final class AttributeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View types come from getItemViewType: 0 photo picker, 1 text field, 2 description, 3
         * switch, 4 date, 5 choice or store picker, 6 grid choice. Type 7, used for group headers
         * and the trailing row, falls through to FallbackViewHolder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            LayoutInflater layoutInflater = LayoutInflater.from(PublishClassifiedActivity.this);
            if (type == 0) {
                return new PhotoPickerViewHolder(layoutInflater, viewGroup, PublishClassifiedActivity.this);
            }
            else if (type == 1) {
                return new TextFieldViewHolder(layoutInflater, viewGroup);
            }
            else if (type == 2) {
                return new DescriptionViewHolder(layoutInflater, viewGroup);
            }
            else if (type == 3) {
                return new SwitchViewHolder(layoutInflater, viewGroup);
            }
            else if (type == 4) {
                return new DatePickerViewHolder(layoutInflater, viewGroup);
            }
            else if (type == 5) {
                return new ChoiceViewHolder(layoutInflater, viewGroup);
            }
            else if (type == 6) {
                return new GridChoiceViewHolder(layoutInflater, viewGroup, PublishClassifiedActivity.this);
            }
            return new FallbackViewHolder(layoutInflater, viewGroup);
        }
        /**
         * Rows other than 0 read attributes.get(position - 1), and every bind installs fresh
         * listeners that capture that row's Attribute, so a recycled holder writes to the
         * attribute it now shows. View type 7 gets no binding.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            int viewType = getItemViewType(position);

            if (viewType == 0) {
                PhotoPickerViewHolder holder = (PhotoPickerViewHolder)viewHolder;
                List<Bitmap> shownPhotos = PublishClassifiedActivity.this.photos;

                // Each bind wraps the current bitmaps in new PendingImage objects with image left
                // null, so the holder shows the in-memory bitmaps.
                ArrayList<PendingImage> images = new ArrayList<>();
                for (Bitmap bitmap : shownPhotos) {
                    PendingImage pendingImage = new PendingImage();
                    pendingImage.image = null;
                    pendingImage.bitmap = bitmap;
                    images.add(pendingImage);
                }
                holder.images = images;
                holder.recyclerView.getAdapter().notifyDataSetChanged();

                holder.listener = new PhotoPickerViewHolder.Listener() {
                    @Override
                    public void onAddClick() {
                        // At most 8 photos are kept; once the list is full, the add button does
                        // nothing.
                        if (photos.size() >= 8) return;
                        // Example: with 5 photos the picker allows up to 3 more.
                        int selectableCount = 8 - photos.size();

                        if (selectableCount > 0) {
                            // Storage permission is requested through Dexter before the picker
                            // opens; a rationale request simply continues the prompt.
                            Dexter.withActivity(PublishClassifiedActivity.this)
                                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new PermissionListener() {
                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse response) {
                                            // This chain sets the picker's options but does not
                                            // launch it; AppMatisseActivity is started with
                                            // request code 0, and onActivityResult reads its
                                            // result.
                                            Matisse.from(PublishClassifiedActivity.this)
                                                    .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF))
                                                    .theme(ResourceIds.Style.matisse_theme)
                                                    .countable(true)
                                                    .maxSelectable(selectableCount)
                                                    .imageEngine(new AppImageEngine());
                                            Intent intent = new Intent(PublishClassifiedActivity.this, AppMatisseActivity.class);
                                            startActivityForResult(intent, 0);
                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse response) {
                                            // A denial offers the app's system settings page,
                                            // where the permission can be granted by hand; the
                                            // dialog can only be left through its buttons.
                                            new AlertDialog.Builder(PublishClassifiedActivity.this)
                                                    .setTitle(ResourceIds.StringRes.alert_title)
                                                    .setMessage(ResourceIds.StringRes.storage_permission_denied)
                                                    .setPositiveButton(ResourceIds.StringRes.settings, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent intent = new Intent();
                                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            // A package-scheme Uri with this app's package name
                                                            // points the settings intent at this app's details
                                                            // page.
                                                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                                                            startActivity(intent);
                                                        }
                                                    })
                                                    .setNegativeButton(ResourceIds.StringRes.cancel, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .show();
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                            token.continuePermissionRequest();
                                        }
                                    })
                                    .onSameThread()
                                    .check();
                        }
                    }

                    @Override
                    public void onEmptySlotClick(int index) {
                        // A tap on a filled slot is ignored; an empty slot opens the same picker
                        // as the add button, with the same limit of 8.
                        if (index < photos.size()) {
                            // Do nothing
                        }
                        else {
                            int selectableCount = 8 - photos.size();
                            if (selectableCount > 0) {
                                Dexter.withActivity(PublishClassifiedActivity.this)
                                        .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        .withListener(new PermissionListener() {
                                            @Override
                                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                                Matisse.from(PublishClassifiedActivity.this)
                                                        .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF))
                                                        .theme(ResourceIds.Style.matisse_theme)
                                                        .countable(true)
                                                        .maxSelectable(selectableCount)
                                                        .imageEngine(new AppImageEngine());
                                                Intent intent = new Intent(PublishClassifiedActivity.this, AppMatisseActivity.class);
                                                startActivityForResult(intent, 0);
                                            }

                                            @Override
                                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                                new AlertDialog.Builder(PublishClassifiedActivity.this)
                                                        .setTitle(ResourceIds.StringRes.alert_title)
                                                        .setMessage(ResourceIds.StringRes.storage_permission_denied)
                                                        .setPositiveButton(ResourceIds.StringRes.settings, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Intent intent = new Intent();
                                                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                                                startActivity(intent);
                                                            }
                                                        })
                                                        .setNegativeButton(ResourceIds.StringRes.cancel, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .show();
                                            }

                                            @Override
                                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                                token.continuePermissionRequest();
                                            }
                                        })
                                        .onSameThread()
                                        .check();
                            }
                        }
                    }
                    @Override
                    public void onRemoveClick(int index) {
                        // Out-of-range indexes are ignored. notifyDataSetChanged on the outer list
                        // rebinds the photo row, which rebuilds its images from photos.
                        if (photos.size() > index) {
                            photos.remove(index);
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                };
            }
            else if (viewType == 1) {
                TextFieldViewHolder holder = (TextFieldViewHolder)viewHolder;
                final Attribute attribute = attributes.get(position - 1);
                holder.setTextSize(16);
                holder.bind(attribute);

                // The listener is replaced on every bind so that it always refers to this row's
                // attribute.
                holder.listener = new TextFieldViewHolder.TextChangeListener() {
                    @Override
                    public void onTextChanged(EditText editText, String text) {

                        // Format number lazily
                        if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeInteger.mValue) {
                            // Integer rows are reformatted on each change: non-digits are
                            // stripped, the value is checked against the int range, and the
                            // formatted text is shown with the cursor at the end.
                            String digits = TextFormat.stripNonNumeric(text);
                            // Parsing as a double keeps an overlong digit string from throwing
                            // here. Example: typing a digit after 2147483647 gives 21474836470,
                            // which exceeds the limit.
                            if (!TextUtils.isEmpty(digits) && Double.parseDouble(digits) > Integer.MAX_VALUE) {
                                // A digit that takes the number past the int range is refused:
                                // the field goes back to the value it had.
                                digits = TextFormat.stripNonNumeric(attribute.hint);
                            }
                            // Clearing every digit empties the field rather than leaving a lone
                            // currency symbol.
                            if (!TextUtils.isEmpty(digits)) {
                                text = TextFormat.formatInteger(Integer.parseInt(digits));
                                // Price rows get formConfig.currencySymbol in front, which the
                                // publish step strips again before parsing.
                                if (attribute.type == AttributeType.AttributeTypePrice.mValue) {
                                    text = String.format(Locale.US, "%s%s", formConfig.currencySymbol, text);
                                }
                            }
                            else {
                                text = "";
                            }
                            editText.setText(text);
                            editText.setSelection(text.length());
                        }

                        // Save data
                        attribute.hint = text;
                        // The row's type decides which screen-level field mirrors the text; other
                        // types keep it only in hint.
                        if (attribute.type == AttributeType.AttributeTypeTitle.mValue) {
                            title = text;
                        }
                        else if (attribute.type == AttributeType.AttributeTypePrice.mValue) {
                            price = text;
                        }
                        else if (attribute.type == AttributeType.AttributeTypeAddress.mValue) {
                            location.address = text;
                        }
                        else if (attribute.type == AttributeType.AttributeTypePostalCode.mValue) {
                            postalCode = text;
                        }
                        else if (attribute.type == AttributeType.AttributeTypePhoneNumber.mValue) {
                            phoneNumber = text;
                        }
                    }
                };
            }
            else if (viewType == 2) {
                final Attribute attribute = attributes.get(position - 1);
                DescriptionViewHolder holder = (DescriptionViewHolder)viewHolder;
                holder.bind(attribute);

                holder.listener = new DescriptionViewHolder.TextChangeListener() {
                    @Override
                    public void onTextChanged(String text) {
                        // Every description row stores its text in hint, but only a row of the
                        // description type feeds the description form part.
                        attribute.hint = text;

                        if (attribute.type == AttributeType.AttributeTypeDescription.mValue) {
                            description = text;
                        }
                    }
                };
            }
            else if (viewType == 3) {
                final Attribute attribute = attributes.get(position - 1);
                SwitchViewHolder holder = (SwitchViewHolder)viewHolder;
                holder.setTextSize(16);
                holder.bind(attribute);
                holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // The switch state is stored in searchable, which publish sends as this
                        // attribute's value.
                        attribute.searchable = isChecked;
                    }
                });
            }
            else if (viewType == 4) {
                final Attribute attribute = attributes.get(position - 1);
                DatePickerViewHolder holder = (DatePickerViewHolder)viewHolder;
                holder.reset();
                holder.bind(attribute);
                holder.dateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar calendar = Calendar.getInstance();
                        // The dialog opens on the previously picked day, or on today when none was
                        // picked.
                        if (attribute.updatedAt != null) {
                            calendar.setTime(attribute.updatedAt);
                        }
                        DatePickerDialog datePickerDialog = new DatePickerDialog(PublishClassifiedActivity.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // A fresh calendar gets the chosen date and zeroed time fields, so
                                // the stored value is that day at 00:00:00.000 local time.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                attribute.updatedAt = calendar.getTime();
                                // hint holds the display text for the row; validation of date rows
                                // checks updatedAt instead.
                                attribute.hint = DateUtil.formatDate(attribute.updatedAt);
                                // Rebinds this row through its captured position so that the new
                                // date appears.
                                notifyItemChanged(position);
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                        datePickerDialog.show();
                    }
                });
            }
            else if (viewType == 5) {
                // row is the index into attributes, and each picker returns it so that
                // onActivityResult can find the attribute again.
                final int row = position - 1;
                ChoiceViewHolder holder = (ChoiceViewHolder)viewHolder;
                final Attribute attribute = attributes.get(row);

                holder.setTextSize(16);
                holder.bind(attribute);

                holder.choiceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The request code tells onActivityResult which picker answered: 1 for
                        // single choice, 2 for multiple choice, 3 for the store picker.
                        if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.mValue) {
                            Intent intent = SingleChoiceActivity.createIntent(PublishClassifiedActivity.this, attribute, row);
                            startActivityForResult(intent, 1);
                        } else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.mValue) {
                            Intent intent = MultipleChoiceActivity.createIntent(PublishClassifiedActivity.this, attribute, row);
                            startActivityForResult(intent, 2);
                        }
                        else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeStorePicker.mValue) {
                            Intent intent = StorePickerActivity.createIntent(PublishClassifiedActivity.this, row);
                            startActivityForResult(intent, 3);
                        }
                    }
                });
            }
            else if (viewType == 6) {
                GridChoiceViewHolder holder = (GridChoiceViewHolder)viewHolder;
                final Attribute attribute = attributes.get(position - 1);

                // Grid choices write defaultOptions directly, with no round trip through
                // onActivityResult.
                holder.listener = new GridChoiceViewHolder.SelectionListener() {
                    @Override
                    public void onSelectionChanged(List<AttributeOption> options) {
                        attribute.defaultOptions = options;
                    }
                };
                holder.setTextSize(16);
                holder.spacing = 15;
                holder.bind(attribute);
            }
        }
        /**
         * Maps an adapter position to a row kind by the attribute's fieldType. Example with 5
         * attributes: position 0 is the photo row, positions 1 to 5 map to attributes 0 to 4, and
         * position 6 returns 7.
         */
        @Override
        public int getItemViewType(int position) {
            if (attributes.size() > 0) {
                if (position == 0) {
                    return 0;
                }
                else if (position > 0 && position < (attributes.size() + 1)) {
                    Attribute attribute = attributes.get(position - 1);
                    // Store pickers share the choice row with single and multiple choice; the
                    // click listener tells them apart.
                    if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.mValue ||
                            attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.mValue ||
                            attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeStorePicker.mValue) {
                        return 5;
                    }
                    else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleGridChoice.mValue) {
                        return 6;
                    }
                    else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeTextView.mValue) {
                        return 2;
                    }
                    else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeBoolean.mValue) {
                        return 3;
                    }
                    else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeDatePicker.mValue) {
                        return 4;
                    }
                    else if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeAttributeGroup.mValue) {
                        // Group headers use view type 7.
                        return 7;
                    }
                    // Any other field type, integer included, is shown as a text field.
                    return 1;
                }
            }
            // Also reached for every position while attributes is empty.
            return 7;
        }
        @Override
        public int getItemCount() {
            // Photo row, plus one row per attribute, plus one trailing row of view type 7; the
            // count is zero until settings load, so the photo row is hidden during loading.
            if (attributes.size() > 0) {
                return attributes.size() + 2;
            }
            return 0;
        }
    }


    /**
     * Back does nothing on this screen; the user leaves through the close action and its
     * confirmation, or by the finish after a successful publish.
     */
    @Override
    public void onBackPressed() {
    }
}
