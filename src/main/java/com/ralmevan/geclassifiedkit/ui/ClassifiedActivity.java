/*
 * Shows one classified listing. It decodes a summary item passed as JSON in the launching intent,
 * fetches the full detail from the API, and renders it as a RecyclerView: a header with title,
 * price and photo pager, then one row per attribute, grouped under section headers. The shared
 * fields classified (the summary) and detail (the full record, null until the first load succeeds)
 * feed the adapters, the options menu and the contact buttons, so anything that reads detail must
 * run after the load callback. The options menu depends on sign-in, ownership, admin rights,
 * status and favourite state. Owner and admin actions confirm in a dialog, call the API, update
 * both models, broadcast the change and close the screen, while a registered receiver applies
 * edits made elsewhere to this listing.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.ralmevan.adkit.manager.NativeAdManager;
import com.ralmevan.adkit.view.holder.NativeAdViewHolder;
import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.AttributeFormFieldType;
import com.ralmevan.geappkit.listingkit.model.AttributeGroup;
import com.ralmevan.geappkit.listingkit.model.AttributeGroupType;
import com.ralmevan.geappkit.listingkit.model.AttributeType;
import com.ralmevan.geappkit.listingkit.model.AttributeValue;
import com.ralmevan.geappkit.listingkit.model.Listing;
import com.ralmevan.geappkit.listingkit.model.ListingImage;
import com.ralmevan.geappkit.listingkit.ui.PlaceActivity;
import com.ralmevan.geappkit.listingkit.ui.fragment.ListingImageFragment;
import com.ralmevan.geappkit.listingkit.ui.holder.AddressMapViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.AddressMapViewHolder.PlaceMarkerCallback;
import com.ralmevan.geappkit.listingkit.ui.holder.CategoryViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.DescriptionViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.GridChoiceViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.ListingHeaderViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.PlaceViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.RatingViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.TextAttributeViewHolder;
import com.ralmevan.geappkit.listingkit.ui.holder.UserViewHolder;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.text.TextFormat;
import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.view.holder.SectionViewHolder;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geappkit.webchatkit.cache.ChatCache;
import com.ralmevan.geappkit.webchatkit.store.UserCache;
import com.ralmevan.geappkit.webchatkit.model.User;
import com.ralmevan.geappkit.webchatkit.socket.ChatSocketManager;
import com.ralmevan.geclassifiedkit.ResourceIds;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.ClassifiedLoadCallback;
import com.ralmevan.geclassifiedkit.api.ClassifiedDeleteCallback;
import com.ralmevan.geclassifiedkit.api.MarkAsFinishCallback;
import com.ralmevan.geclassifiedkit.api.ChangeCategoryCallback;
import com.ralmevan.geclassifiedkit.api.MarkAsPendingCallback;
import com.ralmevan.geclassifiedkit.api.MarkAsActiveCallback;
import com.ralmevan.geclassifiedkit.broadcast.ClassifiedIntents;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.manager.CountryManager;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.ClassifiedDetail;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.ralmevan.geclassifiedkit.model.ClassifiedStatus;
import com.ralmevan.geclassifiedkit.store.ViewedClassifiedStore;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.internal.Util;

public class ClassifiedActivity extends ErrorHandlingActivity {

    /**
     * Serializes the summary item to JSON with Gson and stores it under the extra key that
     * onCreate reads back. Both sides must use the same key and class, because onCreate parses
     * with ClassifiedItem.class and builds the detail request from the resulting classified.id.
     */
    public static Intent createIntent(Context context, ClassifiedItem classified) {
        Intent intent = new Intent(context, ClassifiedActivity.class);
        intent.putExtra("co.ralmevan.assistant.simple_classified", new Gson().toJson(classified, ClassifiedItem.class));
        return intent;
    }

    /** The name BannerFragment starts this screen by. */
    public static Intent newIntent(Context context, ClassifiedItem classified) {
        return createIntent(context, classified);
    }

    /**
     * Summary item decoded from the launching intent. Its id drives the detail request, and its
     * user id decides whether chat applies. The update receiver and the owner actions keep it in
     * step with detail.
     */
    ClassifiedItem classified;
    /**
     * Full record returned by the detail request; it stays null until the first load succeeds.
     * getItemCount, onCreateOptionsMenu, the share action and the update receiver check for null,
     * while the photo pager and the row binding assume it is set.
     */
    ClassifiedDetail detail;
    private ProgressBar progressBar;
    RecyclerView recyclerView;
    View contactLayout;
    private Button callButton;
    private Button chatButton;
    private PhotoPagerAdapter photoPagerAdapter;
    /**
     * Image URLs of the loaded detail, in the same order as detail.images, handed to every photo
     * fragment so each page gets the whole gallery. The load callback appends to it, and that
     * callback runs once per reloadClassified call, which only onCreate makes.
     */
    ArrayList<String> photoUrls = new ArrayList<>();
    /**
     * Flattened rows shown after the header: for each kept group, one synthetic group header
     * followed by that group's values. Adapter position p maps to index p - 1 of this list.
     * buildAttributeItems replaces the list rather than mutating it.
     */
    List<AttributeValue> attributeItems = new ArrayList<>();
    /**
     * Native ad taken from the shared ad manager in onCreate. While it is null,
     * buildAttributeItems drops the ad group, so the ad row only appears when there is an ad to
     * bind.
     */
    NativeAd listingAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.Layout.activity_classified);
        // Clears the action bar title; the listing title is shown in the header row instead.
        setTitle(null);

        String classifiedJson = getIntent().getStringExtra("co.ralmevan.assistant.simple_classified");
        if (classifiedJson != null) {
            classified = new Gson().fromJson(classifiedJson, ClassifiedItem.class);
            // Only signed-in users get the listing recorded in the viewed history.
            if (classified != null && AccountManager.getInstance().isLoggedIn()) {
                ViewedClassifiedStore.getInstance().add(classified);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(ResourceIds.Id.progress_bar);
        contactLayout = findViewById(ResourceIds.Id.contact_layout);
        callButton = findViewById(ResourceIds.Id.call_button);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials through the system dialer with a tel: URI built from the detail's phone.
                // If no app handles ACTION_DIAL, the exception is swallowed and nothing happens.
                // An empty or null phone shows a toast instead. This listener reads detail, and
                // contactLayout is only made visible on the load success path, after detail has
                // been assigned.
                if (!TextUtils.isEmpty(detail.phone)){
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", detail.phone, null));
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ignore) {
                    }
                }
                else {
                    Toast.makeText(ClassifiedActivity.this, ResourceIds.StringRes.no_phone_number, Toast.LENGTH_SHORT).show();
                }
            }
        });

        chatButton = findViewById(ResourceIds.Id.chat_button);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-out users go to the account screen. A signed-in user tapping chat on
                // their own listing (same user id as the account) gets no action. Chat opens only
                // while the socket connection reports connected; otherwise an error message is
                // shown.
                if (AccountManager.getInstance().isLoggedIn()) {
                    if (classified.user.id != AccountManager.getInstance().account.id) {

                        if (ChatSocketManager.getInstance().connection.isConnected()) {
                            // Prefers the cached chat user. When none is cached, a User is built
                            // from the full detail if it has loaded, or else from the summary's
                            // user. Either way it is marked fromUser and stamped with the current
                            // time.
                            User chatPerson = UserCache.getInstance().getUser(classified.user.id);
                            if (chatPerson == null) {
                                chatPerson = new User();
                                if (detail != null) {
                                    chatPerson.userId = detail.user.id;
                                    chatPerson.username = detail.user.username;
                                    chatPerson.avatar = detail.user.avatar.url;
                                    chatPerson.verified = detail.user.verified;
                                    chatPerson.staff = detail.user.staff;
                                    chatPerson.nickname = detail.user.nickname;
                                    chatPerson.updated = new Date();
                                    chatPerson.fromUser = true;
                                } else {
                                    chatPerson.userId = classified.user.id;
                                    chatPerson.username = classified.user.username;
                                    chatPerson.avatar = classified.user.avatar.url;
                                    // The summary item gives no verified or staff flags, so both
                                    // default to false here.
                                    chatPerson.verified = false;
                                    chatPerson.staff = false;
                                    chatPerson.nickname = classified.user.nickname;
                                    chatPerson.updated = new Date();
                                    chatPerson.fromUser = true;
                                }
                            }

                            Intent intent = ChatActivity.newIntent(ClassifiedActivity.this, chatPerson, classified);
                            startActivity(intent);
                        } else {
                            String errorMessage = getString(ResourceIds.StringRes.chat_unavailable);
                            ClassifiedActivity.this.showErrorMessage(errorMessage);
                        }
                    }
                } else {
                    Intent intent = AccountActivity.newIntent(ClassifiedActivity.this);
                    startActivity(intent);
                }
            }
        });

        // The adapter is attached before any data arrives. getItemCount returns 0 while detail is
        // null, so the list stays empty until the load callback calls notifyDataSetChanged.
        recyclerView = findViewById(ResourceIds.Id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ListSetup.setup(this, recyclerView);
        recyclerView.setAdapter(new DetailAdapter());

        // Created once and reused by every bind of the header row. It reads detail.images, so it
        // is only queried once the header binds after loading.
        photoPagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // Runs before reloadClassified so that listingAd is already set when buildAttributeItems
        // decides whether to keep the ad group. An ad is only taken when the manager already holds
        // one; the manager is then asked to load the next ad, and its current nativeAd is kept
        // here.
        if (NativeAdManager.getInstance().nativeAd != null) {
            NativeAdManager adManager = NativeAdManager.getInstance();
            adManager.loadNextAd();
            listingAd = adManager.nativeAd;
        }

        // The request URL uses classified.id, so this call must come after the intent parsing
        // above.
        reloadClassified();

        // Registers with the app's broadcast registry for update notifications; onDestroy
        // unregisters this same receiver instance.
        BroadcastRegistry.getInstance().registerReceiver(updateReceiver, new IntentFilter("kUpdateClassifiedSucceedNotification"));
    }

    /**
     * Shows the spinner, then GETs the detail endpoint for classified.id. For example, id 42
     * requests the base URL plus /api/v9/classifieds/42/. Locale.US keeps the digits in ASCII. The
     * callback hands back either an object cast to ClassifiedDetail or an ApiError.
     */
    private void reloadClassified() {
        showLoading(true);
        ApiClient apiClient = ApiClient.getInstance();
        Request request = new Request.Builder()
                .url(CountryManager.getInstance().getBaseUrl()
                        + String.format(Locale.US, "/api/v9/classifieds/%d/", Integer.valueOf(classified.id)))
                .build();
        apiClient.client.newCall(request).enqueue(new ClassifiedLoadCallback(apiClient, new ApiCallback() {
            @Override
            public void onSuccess(Object object) {
                // Order matters here. detail must be set before photoUrls and attributeItems are
                // built from it, and both must be ready before notifyDataSetChanged, because the
                // adapter counts and binds rows from them.
                detail = (ClassifiedDetail) object;

                for (ListingImage image : detail.images) {
                    photoUrls.add(image.imageUrl);
                }
                buildAttributeItems();

                // Refreshes the chat cache with the seller's current username and avatar.
                ChatCache.getInstance().updateUserProfile(detail.user.id, detail.user.username, detail.user.avatar.url);

                recyclerView.getAdapter().notifyDataSetChanged();
                showLoading(false);
                // The contact bar appears for guests and for signed-in users viewing someone
                // else's listing, not for the owner. Only signed-in users need the menu rebuilt,
                // since without sign-in the guest menu is chosen regardless of detail.
                if (AccountManager.getInstance().isLoggedIn()) {
                    if (classified.user.id != AccountManager.getInstance().account.id) {
                        contactLayout.setVisibility(View.VISIBLE);
                    }
                    invalidateOptionsMenu();
                } else {
                    contactLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(ApiError error) {
                showLoading(false);
                handleError(error);
            }
        }));
    }

    /**
     * Flattens detail.attributeGroups into attributeItems. For example, take group A with two
     * values, group B with none, and the ad group with one value while listingAd is null. The
     * result is three rows: a header for A, then A's two values. B is skipped for being empty and
     * the ad group for lacking an ad.
     */
    private void buildAttributeItems() {
        ArrayList<AttributeValue> items = new ArrayList<>();
        for (AttributeGroup group : detail.attributeGroups) {
            // Skip empty groups, and the ad group when no native ad is loaded
            if (group.values.size() > 0 && (group.type != AttributeGroupType.AttributeGroupTypeListingAd.mValue || listingAd != null)) {
                // Each group starts with a header row built from the group name
                AttributeValue header = new AttributeValue();
                Attribute attribute = new Attribute();
                attribute.name = group.name;
                // The group type and the attribute-group field type make getItemViewType return 10
                // for this row, which onCreateViewHolder turns into a SectionViewHolder.
                attribute.type = (short) AttributeType.AttributeTypeGroup.mValue;
                attribute.fieldType = (short) AttributeFormFieldType.AttributeFormFieldTypeAttributeGroup.mValue;
                header.attribute = attribute;
                items.add(header);
                items.addAll(group.values);
            }
        }
        attributeItems = items;
    }

    /**
     * Kept in a field so the same instance is passed to register in onCreate and to unregister in
     * onDestroy.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Intents without the id extra default to 0 and are compared against the
                    // loaded detail. Only updates for this listing are applied; one that arrives
                    // before the detail has loaded is left to the load.
                    if (detail != null && intent.getIntExtra("co.ralmevan.assistant.classified_id", 0) == detail.id) {
                        // Copies the edited record into both the summary and the detail, then
                        // rebuilds the attribute rows and refreshes the list so changed groups and
                        // values show at once. A broadcast without a readable detail is ignored.
                        ClassifiedDetail detailResult = ClassifiedIntents.getClassified(intent);
                        if (detailResult != null) {
                            classified.update(detailResult);
                            detail.update(detailResult);
                            buildAttributeItems();
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the registry stops delivering to this destroyed
        // activity.
        BroadcastRegistry.getInstance().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and other non-OK results change nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Request code 0 is the one used when the change-category action starts the category
            // picker.
            case 0: {
                // A missing result intent or no selected category ends quietly, with no dialog.
                if (data == null) return;
                final Category category = CategoryPickerActivity.getSelectedCategory(data);
                if (category == null) return;

                // The dialog title shows the old and new category names, e.g. Cars -> Trucks. The
                // change is only sent after the user confirms; cancelling just closes the dialog.
                final String title = String.format("%s -> %s", detail.category.name, category.name);
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(ResourceIds.StringRes.confirm_action)
                        .setPositiveButton(ResourceIds.StringRes.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                showLoading(true);
                                ApiClient apiClient = ApiClient.getInstance();
                                // POSTs the chosen category id as the category_id form field to
                                // the change-category endpoint for this listing.
                                FormBody body = new FormBody.Builder()
                                        .add("category_id", Integer.toString(category.id))
                                        .build();
                                Request request = new Request.Builder()
                                        .url(CountryManager.getInstance().getBaseUrl()
                                                + String.format(Locale.US, "/api/v5/classified/%d/change-category/", Integer.valueOf(detail.id)))
                                        .method("POST", body)
                                        .build();
                                apiClient.client.newCall(request).enqueue(new ChangeCategoryCallback(apiClient, new ApiCallback() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        ClassifiedDetail detailResult = (ClassifiedDetail) object;
                                        showLoading(false);
                                        String message = getString(ResourceIds.StringRes.operation_succeeded);
                                        Toast.makeText(ClassifiedActivity.this, message, Toast.LENGTH_SHORT).show();

                                        // Both models take the full result. A status-changed
                                        // broadcast carrying the new status then goes out before
                                        // this screen closes.
                                        classified.update(detailResult);
                                        detail.update(detailResult);

                                        Intent intent = ClassifiedIntents.newStatusChangedIntent(detailResult.id, detailResult.status, detailResult.statusText);
                                        BroadcastRegistry.getInstance().sendBroadcast(intent);

                                        finish();
                                    }

                                    @Override
                                    public void onError(ApiError error) {
                                        showLoading(false);
                                        handleError(error);
                                    }
                                }));
                            }
                        })
                        .setNegativeButton(ResourceIds.StringRes.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu choice, from the outermost test. No detail or no sign-in gives the guest menu. The
        // owner gets a menu by status. An admin viewing another user's listing gets one by pending
        // and favourite state. Any other signed-in user gets one by favourite state. Because
        // detail is null on the first call, the load callback invalidates the menu so it is
        // rebuilt.
        if (detail != null && AccountManager.getInstance().isLoggedIn()) {
            if (detail.user.id == AccountManager.getInstance().account.id) {
                // Active and promoting listings share the owner's active menus. When the detail
                // offers a finish action, the finish item's title comes from the detail.
                if (detail.status == ClassifiedStatus.ClassifiedStatusActive.mValue ||
                        detail.status == ClassifiedStatus.ClassifiedStatusPromoting.mValue) {
                    if (detail.hasFinishAction) {
                        getMenuInflater().inflate(ResourceIds.MenuRes.menu_classified_owner_active_finish, menu);
                        MenuItem markAsFinished = menu.findItem(ResourceIds.Id.action_mark_as_finished);
                        markAsFinished.setTitle(detail.finishActionTitle);
                    } else {
                        getMenuInflater().inflate(ResourceIds.MenuRes.menu_classified_owner_active, menu);
                    }
                } else if (detail.status == ClassifiedStatus.ClassifiedStatusPending.mValue) {
                    getMenuInflater().inflate(ResourceIds.MenuRes.menu_classified_owner_pending, menu);
                } else {
                    getMenuInflater().inflate(ResourceIds.MenuRes.menu_classified_owner, menu);
                }
            } else if (AccountManager.getInstance().account.isAdmin) {
                if (detail.status == ClassifiedStatus.ClassifiedStatusPending.mValue) {
                    if (detail.favorited) {
                        getMenuInflater().inflate(ResourceIds.MenuRes.menu_classified_admin_pending_favorited, menu);
                    } else {
                        getMenuInflater().inflate(ResourceIds.MenuRes.menu_classified_admin_pending, menu);
                    }
                } else {
                    if (detail.favorited) {
                        getMenuInflater().inflate(ResourceIds.MenuRes.menu_classified_admin_favorited, menu);
                    } else {
                        getMenuInflater().inflate(ResourceIds.MenuRes.menu_classified_admin, menu);
                    }
                }
            } else {
                if (detail.favorited) {
                    getMenuInflater().inflate(ResourceIds.MenuRes.menu_classified_favorited, menu);
                } else {
                    getMenuInflater().inflate(ResourceIds.MenuRes.menu_classified, menu);
                }
            }
        } else {
            getMenuInflater().inflate(ResourceIds.MenuRes.menu_classified_guest, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // Up navigation just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == ResourceIds.Id.action_favorite) {
            // Favourite and unfavourite both call favoriteClassified, and the Boolean result is
            // taken as the new state. Each handler applies it only when it matches the requested
            // direction. So a result of false after tapping favourite leaves detail and the menu
            // unchanged, and errors go to handleError.
            ApiClient.getInstance().favoriteClassified(classified.id, new ApiCallback() {
                @Override
                public void onSuccess(Object object) {
                    Boolean favorite = (Boolean) object;
                    if (favorite) {
                        detail.setFavorited(favorite);
                        invalidateOptionsMenu();
                    }
                }

                @Override
                public void onError(ApiError error) {
                    handleError(error);
                }
            });
            return true;
        }
        if (id == ResourceIds.Id.action_unfavorite) {
            ApiClient.getInstance().favoriteClassified(classified.id, new ApiCallback() {
                @Override
                public void onSuccess(Object object) {
                    Boolean favorite = (Boolean) object;
                    if (!favorite) {
                        detail.setFavorited(favorite);
                        invalidateOptionsMenu();
                    }
                }

                @Override
                public void onError(ApiError error) {
                    handleError(error);
                }
            });
            return true;
        }
        // Shares the detail's share text through the system chooser. Before the detail loads, the
        // item does nothing but still reports the event as handled.
        if (id == ResourceIds.Id.action_share) {
            if (detail != null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(ResourceIds.StringRes.share));
                sendIntent.putExtra(Intent.EXTRA_TEXT, detail.shareText);
                startActivity(Intent.createChooser(sendIntent, getString(ResourceIds.StringRes.share)));
            }
            return true;
        }
        if (id == ResourceIds.Id.action_report) {
            Intent intent = ReportClassifiedActivity.newIntent(this, classified.id);
            startActivity(intent);
            return true;
        }
        if (id == ResourceIds.Id.action_edit) {
            // The edit screen receives both the summary and the full detail.
            Intent intent = UpdateClassifiedActivity.createIntent(this, classified, detail);
            startActivity(intent);
            return true;
        }

        // Finish, pending and active follow one pattern. Each confirms, shows the spinner and
        // POSTs an empty form to the listing's mark-as endpoint. On success it updates only the
        // status and status text on both models, broadcasts the status change and closes. On error
        // it hides the spinner and passes the error to handleError.
        if (id == ResourceIds.Id.action_mark_as_finished) {
            new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage(getString(ResourceIds.StringRes.confirm_action))
                    .setPositiveButton(getString(ResourceIds.StringRes.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            showLoading(true);
                            ApiClient apiClient = ApiClient.getInstance();
                            FormBody body = new FormBody.Builder().build();
                            Request request = new Request.Builder()
                                    .url(CountryManager.getInstance().getBaseUrl()
                                            + String.format(Locale.US, "/api/v5/classified/%d/mark-as-finish/", Integer.valueOf(detail.id)))
                                    .method("POST", body)
                                    .build();
                            apiClient.client.newCall(request).enqueue(new MarkAsFinishCallback(apiClient, new ApiCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    ClassifiedDetail detailResult = (ClassifiedDetail) object;
                                    showLoading(false);
                                    String message = getString(ResourceIds.StringRes.operation_succeeded);
                                    Toast.makeText(ClassifiedActivity.this, message, Toast.LENGTH_SHORT).show();

                                    // Only the status fields are copied, unlike change-category,
                                    // which copies the whole result.
                                    classified.updateStatus(detailResult.status, detailResult.statusText);
                                    detail.updateStatus(detailResult.status, detailResult.statusText);

                                    Intent intent = ClassifiedIntents.newStatusChangedIntent(detailResult.id, detailResult.status, detailResult.statusText);
                                    BroadcastRegistry.getInstance().sendBroadcast(intent);

                                    finish();
                                }

                                @Override
                                public void onError(ApiError error) {
                                    showLoading(false);
                                    handleError(error);
                                }
                            }));
                        }
                    })
                    .setNegativeButton(getString(ResourceIds.StringRes.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return true;
        }

        // Deleting sends DELETE with an empty request body to the listing endpoint, after a
        // delete-specific confirmation. On success it broadcasts the delete action with the
        // listing id in the classified_id extra, then closes.
        if (id == ResourceIds.Id.action_delete) {
            new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage(getString(ResourceIds.StringRes.confirm_delete))
                    .setPositiveButton(getString(ResourceIds.StringRes.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLoading(true);
                            ApiClient apiClient = ApiClient.getInstance();
                            Request request = new Request.Builder()
                                    .url(CountryManager.getInstance().getBaseUrl()
                                            + String.format(Locale.US, "/api/v5/classifieds/%d/", Integer.valueOf(detail.id)))
                                    .method("DELETE", Util.EMPTY_REQUEST)
                                    .build();
                            apiClient.client.newCall(request).enqueue(new ClassifiedDeleteCallback(apiClient, new ApiCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    showLoading(false);
                                    String message = getString(ResourceIds.StringRes.operation_succeeded);
                                    Toast.makeText(ClassifiedActivity.this, message, Toast.LENGTH_SHORT).show();

                                    // The id is read from detail because the delete callback's
                                    // result object is not used.
                                    int classifiedId = detail.id;
                                    Intent intent = new Intent("kDeleteClassifiedSucceedNotification");
                                    intent.putExtra("co.ralmevan.assistant.classified_id", classifiedId);
                                    BroadcastRegistry.getInstance().sendBroadcast(intent);

                                    finish();
                                }

                                @Override
                                public void onError(ApiError error) {
                                    showLoading(false);
                                    handleError(error);
                                }
                            }));
                        }
                    })
                    .setNegativeButton(getString(ResourceIds.StringRes.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return true;
        }

        if (id == ResourceIds.Id.action_mark_as_pending) {
            new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage(getString(ResourceIds.StringRes.confirm_action))
                    .setPositiveButton(getString(ResourceIds.StringRes.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLoading(true);
                            ApiClient apiClient = ApiClient.getInstance();
                            FormBody body = new FormBody.Builder().build();
                            Request request = new Request.Builder()
                                    .url(CountryManager.getInstance().getBaseUrl()
                                            + String.format(Locale.US, "/api/v5/classified/%d/mark-as-pending/", Integer.valueOf(detail.id)))
                                    .method("POST", body)
                                    .build();
                            apiClient.client.newCall(request).enqueue(new MarkAsPendingCallback(apiClient, new ApiCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    ClassifiedDetail detailResult = (ClassifiedDetail) object;
                                    showLoading(false);
                                    String message = getString(ResourceIds.StringRes.operation_succeeded);
                                    Toast.makeText(ClassifiedActivity.this, message, Toast.LENGTH_SHORT).show();

                                    classified.updateStatus(detailResult.status, detailResult.statusText);
                                    detail.updateStatus(detailResult.status, detailResult.statusText);

                                    Intent intent = ClassifiedIntents.newStatusChangedIntent(detailResult.id, detailResult.status, detailResult.statusText);
                                    BroadcastRegistry.getInstance().sendBroadcast(intent);

                                    finish();
                                }

                                @Override
                                public void onError(ApiError error) {
                                    showLoading(false);
                                    handleError(error);
                                }
                            }));
                        }
                    })
                    .setNegativeButton(getString(ResourceIds.StringRes.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return true;
        }

        if (id == ResourceIds.Id.action_mark_as_active) {
            new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage(getString(ResourceIds.StringRes.confirm_action))
                    .setPositiveButton(getString(ResourceIds.StringRes.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLoading(true);
                            ApiClient apiClient = ApiClient.getInstance();
                            FormBody body = new FormBody.Builder().build();
                            Request request = new Request.Builder()
                                    .url(CountryManager.getInstance().getBaseUrl()
                                            + String.format(Locale.US, "/api/v5/classified/%d/mark-as-active/", Integer.valueOf(detail.id)))
                                    .method("POST", body)
                                    .build();
                            apiClient.client.newCall(request).enqueue(new MarkAsActiveCallback(apiClient, new ApiCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    ClassifiedDetail detailResult = (ClassifiedDetail) object;
                                    showLoading(false);
                                    String message = getString(ResourceIds.StringRes.operation_succeeded);
                                    Toast.makeText(ClassifiedActivity.this, message, Toast.LENGTH_SHORT).show();

                                    classified.updateStatus(detailResult.status, detailResult.statusText);
                                    detail.updateStatus(detailResult.status, detailResult.statusText);

                                    Intent intent = ClassifiedIntents.newStatusChangedIntent(detailResult.id, detailResult.status, detailResult.statusText);
                                    BroadcastRegistry.getInstance().sendBroadcast(intent);

                                    finish();
                                }

                                @Override
                                public void onError(ApiError error) {
                                    showLoading(false);
                                    handleError(error);
                                }
                            }));
                        }
                    })
                    .setNegativeButton(getString(ResourceIds.StringRes.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return true;
        }

        // Request code 0 is what onActivityResult switches on to handle the chosen category.
        if (id == ResourceIds.Id.action_change_category) {
            Intent intent = CategoryPickerActivity.newIntent(this, -1);
            startActivityForResult(intent, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cross-fades the list and the spinner over the platform's short animation time. Visibility is
     * set at once and set again in each onAnimationEnd, using the loading value captured by this
     * call. Alpha moves to 0 or 1 accordingly.
     */
    private void showLoading(final boolean loading) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
        recyclerView.animate().setDuration(shortAnimTime).alpha(loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        });

        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Supplies one ListingImageFragment per image of detail, each given its image, its index and
     * the full URL list.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ListingImageFragment.newInstance(detail.images.get(position), position, photoUrls);
        }

        @Override
        public int getCount() {
            return detail.images.size();
        }

        /**
         * Returning the image's current index keeps the pages whose image is still present. An
         * image no longer in detail.images gives POSITION_NONE, which makes the pager drop that
         * page on the next notifyDataSetChanged. The lookup relies on how ListingImage equality
         * works in indexOf.
         */
        @Override
        public int getItemPosition(Object object) {
            ListingImageFragment imageFragment = (ListingImageFragment) object;
            ListingImage image = imageFragment.image;
            int index = detail.images.indexOf(image);
            if (index >= 0) {
                return index;
            } else {
                return POSITION_NONE;
            }
        }
    }

    /**
     * Renders the header at position 0 and the attribute rows at positions 1 to
     * attributeItems.size(). The holder class is chosen by the numeric view type from
     * getItemViewType.
     */
    final class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(ClassifiedActivity.this);
            // View types 0 to 9 map to dedicated holders. Type 10, and any other value, falls
            // through to a plain section holder.
            if (viewType == 0) {
                return new ListingHeaderViewHolder(layoutInflater, parent);
            } else if (viewType == 1) {
                return new TextAttributeViewHolder(layoutInflater, parent);
            } else if (viewType == 2) {
                return new DescriptionViewHolder(layoutInflater, parent);
            } else if (viewType == 3) {
                return new CategoryViewHolder(layoutInflater, parent);
            } else if (viewType == 4) {
                return new PlaceViewHolder(layoutInflater, parent);
            } else if (viewType == 5) {
                // The grid holder gets the activity as its context; onBindViewHolder later reads
                // the display density from it.
                return new GridChoiceViewHolder(layoutInflater, parent, ClassifiedActivity.this);
            } else if (viewType == 6) {
                return new AddressMapViewHolder(layoutInflater, parent);
            } else if (viewType == 7) {
                return new UserViewHolder(layoutInflater, parent);
            } else if (viewType == 8) {
                return new RatingViewHolder(layoutInflater, parent);
            } else if (viewType == 9) {
                return new NativeAdViewHolder(layoutInflater, parent);
            }
            return new SectionViewHolder(layoutInflater, parent);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // Map rows create their SupportMapFragment once per holder, with a callback that
            // places the listing's marker when the map is ready. Then, on every attach, a fragment
            // transaction puts that fragment into the map container.
            if (holder instanceof AddressMapViewHolder) {
                AddressMapViewHolder mapHolder = (AddressMapViewHolder) holder;
                ClassifiedDetail listing = detail;
                if (mapHolder.mapFragment == null) {
                    mapHolder.mapFragment = SupportMapFragment.newInstance();
                    mapHolder.mapFragment.getMapAsync(new PlaceMarkerCallback(mapHolder, listing));
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(com.ralmevan.geappkit.ResourceIds.Id.map_container, mapHolder.mapFragment, null)
                        .commit();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                ListingHeaderViewHolder headerHolder = (ListingHeaderViewHolder) holder;
                Listing listing = detail;
                headerHolder.titleTextView.setText(listing.getTitle());
                Application application = AppInfo.getInstance().application;
                // The price text is the currency symbol followed by the formatted price. With a
                // unit, " / unit" is appended and tinted with the secondary text colour. For
                // example, price text "$1200" has length 5, so the tinted span " / month" runs
                // from 5 to 13.
                String price = TextFormat.formatPrice(listing.getPrice());
                if (TextUtils.isEmpty(listing.getPriceUnit())) {
                    String priceText = String.format(Locale.US, "%s%s", listing.getCurrencySymbol(), price);
                    headerHolder.priceTextView.setText(priceText);
                } else {
                    String priceText = String.format(Locale.US, "%s%s", listing.getCurrencySymbol(), price);
                    String unitText = String.format(Locale.US, " / %s", listing.getPriceUnit());
                    SpannableStringBuilder builder = new SpannableStringBuilder(priceText);
                    int length = builder.length();
                    builder.append(unitText);
                    builder.setSpan(new ForegroundColorSpan(application.getResources().getColor(com.ralmevan.geappkit.ResourceIds.Color.secondary_text)),
                            length, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    headerHolder.priceTextView.setText(builder);
                }
                // Fills the creation date and the view count into the localized posted-date format
                // string.
                headerHolder.infoTextView.setText(String.format(Locale.US, application.getString(com.ralmevan.geappkit.ResourceIds.StringRes.posted_date_views),
                        DateUtil.formatDate(listing.getCreatedAt()),
                        Integer.valueOf(listing.getViewCount())));
                // The same pager adapter is set each time the header binds. The page indicator is
                // attached only when there is more than one image.
                headerHolder.viewPager.setAdapter(photoPagerAdapter);
                if (detail.images.size() > 1) {
                    headerHolder.pageIndicator.setViewPager(headerHolder.viewPager);
                }
            } else if (viewType == 1) {
                TextAttributeViewHolder textHolder = (TextAttributeViewHolder) holder;
                // Attribute rows are offset by one because position 0 is the header; this rule
                // holds for every attribute view type below.
                AttributeValue item = attributeItems.get(position - 1);
                textHolder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                textHolder.valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textHolder.bind(item, detail);
            } else if (viewType == 2) {
                DescriptionViewHolder descriptionHolder = (DescriptionViewHolder) holder;
                AttributeValue item = attributeItems.get(position - 1);
                descriptionHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                Listing listing = detail;
                // The description attribute shows the listing's own description; any other
                // text-view attribute shows its stored value.
                if (item.attribute.type == AttributeType.AttributeTypeDescription.mValue) {
                    descriptionHolder.textView.setText(listing.getDescription());
                } else {
                    descriptionHolder.textView.setText(item.value);
                }
            } else if (viewType == 3) {
                CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                AttributeValue item = attributeItems.get(position - 1);
                categoryHolder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                categoryHolder.valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                Listing listing = detail;
                categoryHolder.nameTextView.setText(item.attribute.name);
                categoryHolder.valueTextView.setText(listing.getCategoryName());
                // Tapping the category row opens the listing's category.
                categoryHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = CategoryActivity.newIntent(ClassifiedActivity.this, detail.category);
                        startActivity(intent);
                    }
                });
            } else if (viewType == 4) {
                PlaceViewHolder placeHolder = (PlaceViewHolder) holder;
                AttributeValue item = attributeItems.get(position - 1);
                placeHolder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                placeHolder.valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                Listing listing = detail;
                placeHolder.nameTextView.setText(item.attribute.name);
                placeHolder.valueTextView.setText(listing.getAddress());
                // Tapping the place row opens the place screen for this listing.
                placeHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = PlaceActivity.newIntent(ClassifiedActivity.this, detail);
                        startActivity(intent);
                    }
                });
            } else if (viewType == 5) {
                GridChoiceViewHolder gridHolder = (GridChoiceViewHolder) holder;
                AttributeValue item = attributeItems.get(position - 1);
                gridHolder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                gridHolder.textSize = 15.0F;
                gridHolder.nameTextView.setText(item.attribute.name);
                gridHolder.choices = item.options;
                gridHolder.recyclerView.getAdapter().notifyDataSetChanged();
                // Three choices per row, 40dp per row plus 10dp padding
                int heightDp = ((gridHolder.choices.size() - 1) / 3 + 1) * 40 + 10;
                // Worked example: 7 choices give (6 / 3 + 1) = 3 rows, so 3 * 40 + 10 = 130dp. At
                // density 2.0 that is 260.5, which the int cast truncates to 260px. An empty list
                // gives (-1 / 3 + 1) = 1 row in Java integer division, so 50dp.
                float density = gridHolder.context.getResources().getDisplayMetrics().density;
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) gridHolder.itemView.getLayoutParams();
                layoutParams.height = Math.round((int) (heightDp * density + 0.5F));
                gridHolder.itemView.setLayoutParams(layoutParams);
            } else if (viewType == 6) {
                AddressMapViewHolder mapHolder = (AddressMapViewHolder) holder;
                AttributeValue item = attributeItems.get(position - 1);
                // Map rows only record their attribute here; the map itself is set up when the row
                // attaches to the window.
                mapHolder.attributeValue = item;
            } else if (viewType == 7) {
                UserViewHolder userHolder = (UserViewHolder) holder;
                userHolder.bind(detail.user);
                userHolder.avatarImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both the avatar and the whole user row open the seller's user screen.
                        Intent intent = UserActivity.newIntent(ClassifiedActivity.this, detail.user);
                        startActivity(intent);
                    }
                });
                userHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = UserActivity.newIntent(ClassifiedActivity.this, detail.user);
                        startActivity(intent);
                    }
                });
            } else if (viewType == 8) {
                RatingViewHolder ratingHolder = (RatingViewHolder) holder;
                ratingHolder.bind(detail.user);
                ratingHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reviews need sign-in; guests are sent to the account screen instead.
                        if (AccountManager.getInstance().isLoggedIn()) {
                            Intent intent = ReviewActivity.newIntent(ClassifiedActivity.this, detail.user.id);
                            startActivity(intent);
                        } else {
                            Intent intent = AccountActivity.newIntent(ClassifiedActivity.this);
                            startActivity(intent);
                        }
                    }
                });
            } else if (viewType == 9) {
                NativeAdViewHolder adHolder = (NativeAdViewHolder) holder;
                // With no ad held, the ad row is left as inflated. buildAttributeItems normally
                // prevents this by dropping the ad group while listingAd is null.
                if (listingAd != null) {
                    NativeAd nativeAd = listingAd;
                    ClassifiedActivity context = ClassifiedActivity.this;
                    // A recycled holder may still have an earlier ad registered on its views, so
                    // that ad is unregistered before the new one takes them over.
                    if (adHolder.nativeAd != null) {
                        adHolder.nativeAd.unregisterView();
                    }
                    adHolder.nativeAd = nativeAd;
                    AdOptionsView adOptionsView = new AdOptionsView(context, adHolder.nativeAd, adHolder.nativeAdLayout);
                    adHolder.adChoicesContainer.removeAllViews();
                    adHolder.adChoicesContainer.addView(adOptionsView, 0);
                    adHolder.headlineTextView.setText(adHolder.nativeAd.getAdHeadline());
                    adHolder.bodyTextView.setText(adHolder.nativeAd.getAdBodyText());
                    adHolder.callToActionButton.setVisibility(adHolder.nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                    adHolder.callToActionButton.setText(adHolder.nativeAd.getAdCallToAction());
                    adHolder.sponsoredTextView.setText(adHolder.nativeAd.getSponsoredTranslation());
                    adHolder.socialContextTextView.setText(adHolder.nativeAd.getAdSocialContext());
                    // The icon, media, headline, body and call-to-action views are registered as
                    // the clickable parts. The tags then mark each view with the ad component it
                    // shows.
                    List<View> clickableViews = new ArrayList<>();
                    clickableViews.add(adHolder.adIconView);
                    clickableViews.add(adHolder.mediaView);
                    clickableViews.add(adHolder.headlineTextView);
                    clickableViews.add(adHolder.bodyTextView);
                    clickableViews.add(adHolder.callToActionButton);
                    adHolder.nativeAd.registerViewForInteraction(adHolder.adView, adHolder.mediaView, adHolder.adIconView, clickableViews);
                    NativeAdBase.NativeComponentTag.tagView(adHolder.adIconView, NativeAdBase.NativeComponentTag.AD_ICON);
                    NativeAdBase.NativeComponentTag.tagView(adHolder.headlineTextView, NativeAdBase.NativeComponentTag.AD_TITLE);
                    NativeAdBase.NativeComponentTag.tagView(adHolder.bodyTextView, NativeAdBase.NativeComponentTag.AD_BODY);
                    NativeAdBase.NativeComponentTag.tagView(adHolder.socialContextTextView, NativeAdBase.NativeComponentTag.AD_SOCIAL_CONTEXT);
                    NativeAdBase.NativeComponentTag.tagView(adHolder.callToActionButton, NativeAdBase.NativeComponentTag.AD_CALL_TO_ACTION);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Example with three attribute items: position 0 is the header (type 0), positions 1
            // to 3 take their type from each item's field type, and positions 4 and up return 10.
            if (attributeItems.size() > 0) {
                if (position == 0) {
                    //header
                    return 0;
                } else if (position > 0 && position < attributeItems.size() + 1) {
                    // attribute rows
                    AttributeValue value = attributeItems.get(position - 1);
                    short fieldType = value.attribute.fieldType;
                    if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeTextView.mValue) {
                        return 2;
                    } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeCategoryPicker.mValue) {
                        return 3;
                    } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeStorePicker.mValue) {
                        // A store-picker field gets the place row only when the detail has a place
                        // id; otherwise it renders as a plain text attribute.
                        if (!TextUtils.isEmpty(detail.placeId)) {
                            return 4;
                        } else {
                            return 1;
                        }
                    } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleGridChoice.mValue) {
                        return 5;
                    } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeAddressMap.mValue) {
                        return 6;
                    } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeUser.mValue) {
                        return 7;
                    } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeRating.mValue) {
                        return 8;
                    } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeListingAd.mValue) {
                        return 9;
                    } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeAttributeGroup.mValue) {
                        return 10;
                    } else {
                        return 1;
                    }
                }
            }
            // Reached for positions after the attribute rows, and for every position while
            // attributeItems is empty.
            return 10;
        }

        @Override
        public int getItemCount() {
            // Nothing shows before the first load. A detail with no kept groups also shows
            // nothing, not even the header.
            if (detail == null) {
                return 0;
            } else {
                if (attributeItems.size() > 0) {
                    // Counts the header, the attribute rows and three more rows that
                    // getItemViewType maps to type 10. For example, 5 items give 9 rows, with
                    // positions 6 to 8 being section holders that onBindViewHolder leaves as
                    // inflated.
                    return 1 + 1 + 1 + attributeItems.size() + 1;
                } else {
                    return 0;
                }
            }
        }
    }
}
