/*
 * Wraps the server's REST endpoints as asynchronous methods: each one builds an OkHttp request,
 * enqueues it on one shared client, and turns the answer into model objects or an ApiError for the
 * caller's ApiCallback. The single ApiClient owns an OkHttpClient derived from HttpClientManager's
 * client. That client adds a cookie jar kept in shared preferences and a HeaderInterceptor that
 * stamps each request with app, language and token headers. The token is fixed when the client is
 * built, so setToken must run after the account's token changes before later calls carry it. Most
 * endpoints do one of three things: parse a JSON array element by element into a list, read one
 * boolean field from a JSON object, or map the whole body onto one model class. The nested
 * callback classes at the end either forward to the handler classes of the same names in this
 * package or, for sections, parse the list themselves.
 */
package com.ralmevan.geclassifiedkit.api;

import android.os.Build;
import android.text.TextUtils;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiCallbacks;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geappkit.community.model.CommunityNotification;
import com.ralmevan.geappkit.community.model.Reply;
import com.ralmevan.geappkit.community.model.ReplyWithTopic;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.AttributeFormFieldType;
import com.ralmevan.geappkit.listingkit.model.AttributeGroup;
import com.ralmevan.geappkit.listingkit.model.AttributeOption;
import com.ralmevan.geappkit.listingkit.model.AttributeType;
import com.ralmevan.geappkit.listingkit.model.ListingSettings;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.node.model.Section;
import com.ralmevan.geappkit.text.TextFormat;
import com.ralmevan.geclassifiedkit.api.response.AuthResponse;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.manager.ServerManager;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.model.Banner;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.City;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.ralmevan.geclassifiedkit.model.Notification;
import com.ralmevan.geclassifiedkit.model.PushNotificationSettings;
import com.ralmevan.geclassifiedkit.model.Review;
import com.ralmevan.geclassifiedkit.model.UserItem;
import com.ralmevan.geclassifiedkit.model.UserDetail;
import com.ralmevan.geclassifiedkit.model.UserProfile;
import com.ralmevan.geclassifiedkit.network.HttpClientManager;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ApiClient {
    /**
     * The one shared instance, created lazily; it is read and written only inside getInstance
     * while holding lock.
     */
    private static ApiClient instance;
    /**
     * A private monitor object, so outside code that synchronizes on ApiClient or its class cannot
     * block or interfere with getInstance.
     */
    private static final Object lock = new Object();
    /**
     * The client every endpoint enqueues on. init replaces it wholesale, so a call already made
     * keeps the client, and therefore the token, it was made with; only calls made afterwards see
     * a new token.
     */
    public OkHttpClient client;

    /**
     * Parsed once when the class loads; "image/jpeg" is a well-formed type, so MediaType.parse
     * returns a usable value rather than null here.
     */
    public static final MediaType jpegMediaType = MediaType.parse("image/jpeg");

    /**
     * Returns the process-wide client, building it on first use with the token AccountManager
     * holds at that moment.
     */
    public static ApiClient getInstance() {
        // Holding lock across both the null check and the creation means two threads calling at
        // once still end up with one instance; the constructor's reads of AccountManager and
        // AppInfo also happen inside the lock.
        synchronized (lock) {
            if ( instance == null ) {
                instance = new ApiClient();
            }
            return instance;
        }
    }

    /**
     * Private so that getInstance is the only way in; the first client is built from
     * AccountManager's current token, which may be null or empty, and then the Authorization
     * header is simply left off.
     */
    private ApiClient() {
        init(AccountManager.getInstance().token);
    }

    /**
     * Builds a fresh OkHttpClient for the given token and stores it in client; any earlier client
     * object is dropped, not changed.
     */
    public void init(String token) {
        // A new PersistentCookieJar is made on every init, but its persistor reads and writes the
        // app's shared preferences, so cookies saved before a token change are loaded again and
        // still sent after it. AppInfo's context must be set before the first call, or the
        // persistor cannot be created.
        PersistentCookieJar cookieJar = new PersistentCookieJar(
                new SetCookieCache(),
                new SharedPrefsCookiePersistor(AppInfo.getInstance().context));
        // newBuilder keeps the base client's settings and shares its connection pool and
        // dispatcher, so rebuilding here does not open a second pool; only the cookie jar and the
        // header interceptor are added on top of what HttpClientManager configured.
        this.client = HttpClientManager.getInstance().client.newBuilder()
                .cookieJar(cookieJar)
                .addInterceptor(new HeaderInterceptor(token))
                .build();
    }

    /** Rebuilds the client around the given token (after a log-in or log-out). */
    public void setToken(String token) {
        // Nothing else needs resetting: the token lives only inside the HeaderInterceptor that
        // init creates, so a new client is the whole change.
        init(token);
    }

    // region gcm token

    public void registerDeviceToken(String token) {
        // The device token goes in a URL-encoded form field named device_token, and the POST
        // carries nothing else.
        FormBody body = new FormBody.Builder()
                .add("device_token", token)
                .build();
        Request request = new Request.Builder()
                .url(ServerManager.getInstance().getBaseUrl() + "/api/v2/gcm-device-token/")
                .method("POST", body)
                .build();

        // The response is closed unread so the connection can go back to the pool; no result is
        // passed to any caller, on success or on failure.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });

    }

    // endregion

    // region account

    /** Logs in with a username and password; the answer, an AuthResponse, is parsed by LoginCallback. */
    public void login(String username, String password, final ApiCallback<AuthResponse> callback) {
        // Username and password travel as a URL-encoded form body, not in the URL, so they do not
        // show up in query strings.
        FormBody body = new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .build();
        Request request = new Request.Builder()
                .url(ServerManager.getInstance().getBaseUrl() + "/api/v2/login/")
                .method("POST", body)
                .build();
        // LoginCallback receives this client as well as the caller's callback, and it alone
        // decides what the caller gets back.
        client.newCall(request).enqueue(new LoginCallback(this, callback));
    }

    /** The cities an account can live in (a JSON array), offered at sign-up. */
    public void getCities(final ApiCallback<List<City>> callback) {
        // No method is set, so Request.Builder sends a GET; the same holds for every read-only
        // endpoint below.
        Request request = new Request.Builder()
                .url(ServerManager.getInstance().getBaseUrl() + "/api/v2/cities/")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body on every path, including when parsing throws,
                // which releases the connection. Each branch reads body.string() once, because a
                // response body can only be consumed a single time.
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        // parseString builds a Gson tree first, so each array element can be
                        // mapped separately through JsonHelper.
                        final JsonElement root = JsonParser.parseString(body.string());
                        if ( root instanceof JsonArray ) {
                            List<City> cities = new ArrayList<>();
                            // Elements are mapped in array order, so the list keeps the server's
                            // order; an empty array gives an empty list, not an error.
                            for ( JsonElement jsonElement : root.getAsJsonArray() ) {
                                cities.add(JsonHelper.getInstance().fromJson(jsonElement, City.class));
                            }
                            ApiCallbacks.onSuccess(callback, cities);
                        }
                    } else {
                        // For any status outside 200–299 the raw body text goes to
                        // ApiError.fromResponse together with the status code and reason phrase,
                        // so server error details reach the caller.
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure covers transport problems such as no network, timeouts or a cancelled
                // call; only the exception's localized message reaches the caller.
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * The path has no user id, so which account comes back is decided by the Authorization header
     * and cookies this client sends.
     */
    public void getCurrentUser(final ApiCallback<Account> callback) {
        Request request = new Request.Builder()
                .url(ServerManager.getInstance().getBaseUrl() + "/api/v2/me/")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        // The whole body is mapped onto Account in one step instead of being
                        // walked as a tree.
                        final Account account = JsonHelper.getInstance().fromJson(body.string(), Account.class);
                        ApiCallbacks.onSuccess(callback, account);
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Lists users in the account's current location, a page of twenty at a time; offset counts
     * users, so offsets 0, 20 and 40 ask for successive pages.
     */
    public void searchUsers(final String searchString, int offset, final ApiCallback<List<UserItem>> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v2/users/")
                .newBuilder();
        // city_id is read from AccountManager when the call is made, not passed in, so a change of
        // location affects later searches without any change here.
        urlBuilder.addQueryParameter("city_id", Integer.toString(AccountManager.getInstance().getLocationId()));
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        // The page size is fixed at 20; callers advancing offset must step by 20 to avoid gaps or
        // overlaps.
        urlBuilder.addQueryParameter("limit", Integer.toString(20));
        // Only null leaves the query parameter off; an empty string is still sent, as an empty
        // query value.
        if ( searchString != null ) {
            urlBuilder.addQueryParameter("query", searchString);
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        // new JsonParser().parse yields the same tree as the
                        // JsonParser.parseString call used in getCities.
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<UserItem> users = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                // getAsJsonObject requires each array element to be a JSON object;
                                // an element of another kind throws IllegalStateException inside
                                // onResponse.
                                final UserItem user = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), UserItem.class);
                                users.add(user);
                            }
                            ApiCallbacks.onSuccess(callback, users);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    public void getUser(int userId, final ApiCallback<UserDetail> callback) {
        // String.format with Locale.US keeps the id in ASCII digits whatever the device locale;
        // userId 42 gives /api/v2/user/42/.
        Request request = new Request.Builder()
                .url(ServerManager.getInstance().getBaseUrl() + String.format(Locale.US, "/api/v2/user/%d/", userId))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        // The whole body becomes one UserDetail, the richer model, rather than the
                        // UserItem used in lists.
                        final UserDetail user = JsonHelper.getInstance().fromJson(body.string(), UserDetail.class);
                        ApiCallbacks.onSuccess(callback, user);
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * A GET that only asks the server to send a code; nothing is posted.
     */
    public void requestEmailVerifyCode(final ApiCallback<String> callback) {
        Request request = new Request.Builder()
                .url(ServerManager.getInstance().getBaseUrl() + "/api/v2/email-verify-code/")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        // On success the body is not read and the caller gets an empty string; the
                        // code itself never comes back through this call.
                        ApiCallbacks.onSuccess(callback, "");
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * The number is sent exactly as given in the phone_number form field, with no formatting or
     * checks here.
     */
    public void requestPhoneVerifyCode(final String phoneNumber, final ApiCallback<String> callback) {
        FormBody body = new FormBody.Builder()
                .add("phone_number", phoneNumber)
                .build();
        Request request = new Request.Builder()
                .url(ServerManager.getInstance().getBaseUrl() + "/api/v2/phone-verify-code/")
                .method("POST", body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        // As with the e-mail code, success is reported as an empty string and the
                        // response body is ignored.
                        ApiCallbacks.onSuccess(callback, "");
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Sends all seven switches on every call, so the server receives the full set of settings
     * rather than just the ones that changed.
     */
    public void updatePushNotificationSettings(final PushNotificationSettings settings, final ApiCallback<String> callback) {
        // MultipartBody with type FORM is sent as multipart/form-data, unlike the URL-encoded
        // FormBody the other POSTs use.
        MultipartBody.Builder formBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // Boolean.toString writes each flag as the text "true" or "false".
        formBodyBuilder.addFormDataPart("is_chat_on", Boolean.toString(settings.chatOn));
        formBodyBuilder.addFormDataPart("is_announcement_on", Boolean.toString(settings.announcementOn));
        formBodyBuilder.addFormDataPart("is_favorite_change_on", Boolean.toString(settings.favoriteChangeOn));
        formBodyBuilder.addFormDataPart("is_new_follower_on", Boolean.toString(settings.newFollowerOn));
        formBodyBuilder.addFormDataPart("is_new_review_on", Boolean.toString(settings.newReviewOn));
        formBodyBuilder.addFormDataPart("is_new_reply_on", Boolean.toString(settings.newReplyOn));
        formBodyBuilder.addFormDataPart("is_new_like_on", Boolean.toString(settings.newLikeOn));
        Request request = new Request.Builder()
                .url(ServerManager.getInstance().getBaseUrl() + "/api/v2/push-notifications/")
                .method("POST", formBodyBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        ApiCallbacks.onSuccess(callback, "");
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    // endregion

    // region blockship

    public void blockUser(int userId, final ApiCallback<Boolean> callback) {
        // The target user's id goes as decimal text in the user_id form field.
        final FormBody body = new FormBody.Builder()
                .add("user_id", String.valueOf(userId))
                .build();
        final Request request = new Request.Builder()
                .url(ServerManager.getInstance().getBaseUrl() + "/api/v2/blockships/")
                .method("POST", body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        // The answer must be a JSON object; its blocked field is read as a boolean
                        // and passed on as the block state reported by the server after the call.
                        if ( root instanceof JsonObject ) {
                            final JsonObject jsonObject = root.getAsJsonObject();
                            final JsonPrimitive blocked = jsonObject.getAsJsonPrimitive("blocked");
                            ApiCallbacks.onSuccess(callback, blocked.getAsBoolean());
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    // endregion

    // region category

    public void getCategories(final String countryCode, final ApiCallback<List<Category>> callback) {
        // Categories come from the v6 API, scoped by the country code given by the caller.
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v6/categories/")
                .newBuilder();
        // addQueryParameter percent-encodes the value, so the caller passes the raw code.
        urlBuilder.addQueryParameter("country_code", countryCode);

        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<Category> categories = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final Category category = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), Category.class);
                                categories.add(category);
                            }
                            ApiCallbacks.onSuccess(callback, categories);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /** The home's banners for a country; BannerListCallback parses the list. */
    public void getBanners(String countryCode, final ApiCallback<List<Banner>> callback) {
        // Banners use the v2 API with the same country_code parameter as getCategories.
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v2/banners/")
                .newBuilder();
        urlBuilder.addQueryParameter("country_code", countryCode);
        // A plain GET; parsing and delivery are left to BannerListCallback, which also gets this
        // client.
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        client.newCall(request).enqueue(new BannerListCallback(this, callback));
    }

    /**
     * Loads the listing attribute settings for one category and city. form_type is sent only when
     * formType is non-null and non-empty.
     */
    public void getCategoryAttributes(int categoryId, String formType, int cityId, final ApiCallback<ListingSettings> callback) {
        // Locale.US keeps the category id in ASCII digits in the path, e.g. categoryId 15 gives
        // /api/v6/category/15/attributes/.
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + String.format(Locale.US, "/api/v6/category/%d/attributes/", categoryId))
                .newBuilder();
        if ( !TextUtils.isEmpty(formType) ) {
            urlBuilder.addQueryParameter("form_type", formType);
        }
        // city_id is always sent, even when cityId is 0 or negative.
        urlBuilder.addQueryParameter("city_id", Integer.toString(cityId));

        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        // The whole body maps onto one ListingSettings; no array walk is needed
                        // here.
                        final ListingSettings listingSettings = JsonHelper.getInstance().fromJson(body.string(), ListingSettings.class);
                        ApiCallbacks.onSuccess(callback, listingSettings);
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    // endregion

    // region classified

    public void searchClassifieds(String searchString, int categoryId, int minPrice, int maxPrice,
            List<AttributeGroup> attributeGroups,
            int offset, int limit,
            final ApiCallback<List<ClassifiedItem>> callback) {
        // Builds the search URL. city_id, offset and limit are always set; query is set only when
        // it is non-null; category_id and the prices only when positive, so 0 means no filter.
        // Example: categoryId 0, minPrice 100, maxPrice 0 sends min_price=100 and no category or
        // max_price.
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v5/classifieds/")
                .newBuilder();
        // As in searchUsers, the city comes from AccountManager at call time rather than from a
        // parameter.
        urlBuilder.addQueryParameter("city_id", Integer.toString(AccountManager.getInstance().getLocationId()));
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));
        if ( searchString != null ) {
            urlBuilder.addQueryParameter("query", searchString);
        }
        if ( categoryId > 0 ) {
            urlBuilder.addQueryParameter("category_id", Integer.toString(categoryId));
        }
        if ( minPrice > 0 ) {
            urlBuilder.addQueryParameter("min_price", Integer.toString(minPrice));
        }
        if ( maxPrice > 0 ) {
            urlBuilder.addQueryParameter("max_price", Integer.toString(maxPrice));
        }
        // Each attribute chosen in the filter form becomes query parameters named attribute_<id>;
        // attributes whose type is not the default type add nothing at all.
        if ( attributeGroups != null ) {
            for ( AttributeGroup attributeGroup : attributeGroups ) {
                for ( Attribute attribute : attributeGroup.attributes ) {
                    if ( attribute.type == AttributeType.AttributeTypeDefault.mValue ) {
                        // attribute.id 7 gives the key attribute_7. Adding the same key again
                        // appends one more pair instead of replacing it, so options 3 and 5 give
                        // attribute_7=3&attribute_7=5.
                        final String key = String.format(Locale.US, "attribute_%d", attribute.id);
                        // Field types are checked in order: single choice, then multiple or grid
                        // choice, then boolean; any other type falls through to the hint text.
                        if ( attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.mValue ) {
                            // For single-choice fields, a non-null defaultOptions list wins over
                            // defaultOption. A non-null but empty list sends nothing, even if
                            // defaultOption is set.
                            if ( attribute.defaultOptions != null ) {
                                for ( AttributeOption option : attribute.defaultOptions ) {
                                    urlBuilder.addQueryParameter(key, Integer.toString(option.id));
                                }
                            } else if ( attribute.defaultOption != null ) {
                                urlBuilder.addQueryParameter(key, Integer.toString(attribute.defaultOption.id));
                            }
                        } else if (  attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.mValue
                                || attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleGridChoice.mValue ) {
                            // Multiple-choice and grid-choice fields look only at defaultOptions.
                            // A null list sends nothing for that attribute.
                            if ( attribute.defaultOptions != null ) {
                                for ( AttributeOption option : attribute.defaultOptions ) {
                                    urlBuilder.addQueryParameter(key, Integer.toString(option.id));
                                }
                            }
                        } else if ( attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeBoolean.mValue ) {
                            // A boolean field always adds a value, taken from searchable, so each
                            // boolean attribute of the default type appears in the URL as true or
                            // false.
                            urlBuilder.addQueryParameter(key, Boolean.toString(attribute.searchable));
                        } else {
                            // Remaining field types use the hint text as the filter value and are
                            // skipped when hint is null or empty, as TextUtils.isEmpty treats both
                            // alike.
                            if ( !TextUtils.isEmpty(attribute.hint) ) {
                                if ( attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeInteger.mValue ) {
                                    // Integer fields pass the hint through
                                    // TextFormat.stripNonNumeric before sending; other text-like
                                    // fields send the hint unchanged.
                                    urlBuilder.addQueryParameter(key, TextFormat.stripNonNumeric(attribute.hint));
                                } else {
                                    urlBuilder.addQueryParameter(key, attribute.hint);
                                }
                            }
                        }
                    }
                }
            }
        }

        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<ClassifiedItem> classifieds = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                // Each element must be a JSON object and becomes one
                                // ClassifiedItem, in server order.
                                final ClassifiedItem classified = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), ClassifiedItem.class);
                                classifieds.add(classified);
                            }
                            ApiCallbacks.onSuccess(callback, classifieds);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Unlike searchClassifieds, the city is passed in by the caller instead of being read from
     * AccountManager.
     */
    public void getRecommendedClassifieds(int cityId, int offset, int limit, final ApiCallback<List<ClassifiedItem>> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v5/recommend-classifieds/")
                .newBuilder();
        urlBuilder.addQueryParameter("city_id", Integer.toString(cityId));
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));

        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<ClassifiedItem> classifieds = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final ClassifiedItem classified = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), ClassifiedItem.class);
                                classifieds.add(classified);
                            }
                            ApiCallbacks.onSuccess(callback, classifieds);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Toggles the favorite mark on a classified whose id is in the path. OkHttp's Request.Builder
     * rejects a POST without a body, so an empty FormBody is sent.
     */
    public void favoriteClassified(int classifiedId, final ApiCallback<Boolean> callback) {
        final FormBody body = new FormBody.Builder()
                .build();
        final Request request = new Request.Builder()
                .url(ServerManager.getInstance().getBaseUrl() + String.format(Locale.US, "/api/v5/classified/%d/favorites/", classifiedId))
                .method("POST", body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonObject ) {
                            final JsonObject jsonObject = root.getAsJsonObject();
                            // The request says nothing about the wanted state; the favorited field
                            // of the answer tells the caller what the state is after the call.
                            final JsonPrimitive favorited = jsonObject.getAsJsonPrimitive("favorited");
                            ApiCallbacks.onSuccess(callback, favorited.getAsBoolean());
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Lists the classifieds favorited by the account this client authenticates as; only paging is
     * passed.
     */
    public void getFavoriteClassifieds(int offset, int limit, final ApiCallback<List<ClassifiedItem>> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v5/classified-user-favorites/")
                .newBuilder();
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));

        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<ClassifiedItem> classifieds = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final ClassifiedItem classified = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), ClassifiedItem.class);
                                classifieds.add(classified);
                            }
                            ApiCallbacks.onSuccess(callback, classifieds);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Pages the classifieds feed for the followed users of the signed-in account; no user id is
     * sent, so the token and cookies decide whose feed it is.
     */
    public void getFollowingClassifieds(int offset, int limit, final ApiCallback<List<ClassifiedItem>> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v5/following-classifieds/")
                .newBuilder();
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));

        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<ClassifiedItem> classifieds = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final ClassifiedItem classified = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), ClassifiedItem.class);
                                classifieds.add(classified);
                            }
                            ApiCallbacks.onSuccess(callback, classifieds);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Same paging as the other classified lists, with the owner's id in the path formatted with
     * Locale.US.
     */
    public void getUserClassifieds(int userId, int offset, int limit, final ApiCallback<List<ClassifiedItem>> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + String.format(Locale.US, "/api/v5/user/%d/classifieds/", userId))
                .newBuilder();
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));

        final Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<ClassifiedItem> classifieds = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final ClassifiedItem classified = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), ClassifiedItem.class);
                                classifieds.add(classified);
                            }
                            ApiCallbacks.onSuccess(callback, classifieds);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    // endregion

    // region followship

    public void followUser(int toUserId, final ApiCallback<Boolean> callback) {
        // The user to follow goes in the user_id form field; the same endpoint reports the result
        // in its followed field.
        FormBody body = new FormBody.Builder()
                .add("user_id", Integer.toString(toUserId))
                .build();
        final Request request = new Request.Builder()
                .url(ServerManager.getInstance().getBaseUrl() + "/api/v2/followships/")
                .method("POST", body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonObject ) {
                            final JsonObject jsonObject = root.getAsJsonObject();
                            // followed holds the follow state after the call, read as a boolean
                            // from the answer object.
                            final JsonPrimitive followed = jsonObject.getAsJsonPrimitive("followed");
                            ApiCallbacks.onSuccess(callback, followed.getAsBoolean());
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Filters the followship list by from_user_id equal to userId; getFollowing below uses the
     * same endpoint with to_user_id instead.
     */
    public void getFollowers(int userId, int offset, int limit, final ApiCallback<List<UserItem>> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v2/followships/")
                .newBuilder();
        urlBuilder.addQueryParameter("from_user_id", Integer.toString(userId));
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<UserItem> users = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final UserItem user = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), UserItem.class);
                                users.add(user);
                            }
                            ApiCallbacks.onSuccess(callback, users);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    public void getFollowing(int userId, int offset, int limit, final ApiCallback<List<UserItem>> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v2/followships/")
                .newBuilder();
        // to_user_id is the only difference from getFollowers; paging is identical.
        urlBuilder.addQueryParameter("to_user_id", Integer.toString(userId));
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<UserItem> users = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final UserItem user = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), UserItem.class);
                                users.add(user);
                            }
                            ApiCallbacks.onSuccess(callback, users);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    // endregion

    // region review

    public void getUserReviews(int userId, int offset, int limit, final ApiCallback<List<Review>> callback) {
        // Pages the reviews of one user, whose id is written into the path with Locale.US.
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + String.format(Locale.US, "/api/v2/user/%d/reviews/", userId))
                .newBuilder();
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<Review> reviews = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final Review review = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), Review.class);
                                reviews.add(review);
                            }
                            ApiCallbacks.onSuccess(callback, reviews);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    // endregion

    // region notification

    public void getNotifications(int offset, int limit, final ApiCallback<List<Notification>> callback) {
        // Pages the signed-in account's notifications; the offset and limit are passed straight
        // through.
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v2/notifications/")
                .newBuilder();
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<Notification> notifications = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final Notification notification = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), Notification.class);
                                notifications.add(notification);
                            }
                            ApiCallbacks.onSuccess(callback, notifications);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    //endregion

    // region topic

    public void getTopics(int nodeId, int offset, int limit, final ApiCallback<List<Topic>> callback) {
        // node_id is added only when nodeId is positive, so 0 or less lists topics across all
        // nodes.
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v2/topics/")
                .newBuilder();
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));
        if (nodeId > 0) {
            urlBuilder.addQueryParameter("node_id", Integer.toString(nodeId));
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<Topic> topics = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final Topic topic = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), Topic.class);
                                topics.add(topic);
                            }
                            ApiCallbacks.onSuccess(callback, topics);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Pages through the topics whose title or text holds the query. A nodeId of 0 or less searches
     * every node.
     */
    public void searchTopics(int nodeId, int offset, int limit, final ApiCallback<List<Topic>> callback, String query) {
        // query is added whatever its value, before paging and the optional node filter.
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v2/search-topics/")
                .newBuilder();
        urlBuilder.addQueryParameter("query", query);
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));
        if (nodeId > 0) {
            urlBuilder.addQueryParameter("node_id", Integer.toString(nodeId));
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<Topic> topics = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final Topic topic = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), Topic.class);
                                topics.add(topic);
                            }
                            ApiCallbacks.onSuccess(callback, topics);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    public void getTopicReplies(final int topicId, int offset, int limit, final ApiCallback<List<Reply>> callback) {
        // The topic id is put in the path with Locale.US; topicId 9 gives
        // /api/v2/topic/9/replies/.
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + String.format(Locale.US, "/api/v2/topic/%d/replies/", topicId))
                .newBuilder();
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<Reply> replies = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final Reply reply = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), Reply.class);
                                replies.add(reply);
                            }
                            ApiCallbacks.onSuccess(callback, replies);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Works like favoriteClassified: an empty form body is POSTed, and the answer's favorited
     * field gives the state after the call.
     */
    public void favoriteTopic(int topicId, final ApiCallback<Boolean> callback) {
        final FormBody body = new FormBody.Builder()
                .build();
        final Request request = new Request.Builder()
                .url(ServerManager.getInstance().getBaseUrl() + String.format(Locale.US, "/api/v2/topic/%d/favorites/", topicId))
                .method("POST", body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonObject ) {
                            final JsonObject jsonObject = root.getAsJsonObject();
                            final JsonPrimitive favorited = jsonObject.getAsJsonPrimitive("favorited");
                            ApiCallbacks.onSuccess(callback, favorited.getAsBoolean());
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Topics written by the signed-in account, taken from the /me/ path, so no user id is sent.
     */
    public void getMyTopics(int offset, int limit, final ApiCallback<List<Topic>> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v2/me/topics/")
                .newBuilder();
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<Topic> topics = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final Topic topic = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), Topic.class);
                                topics.add(topic);
                            }
                            ApiCallbacks.onSuccess(callback, topics);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Replies made by the signed-in account, each paired with its topic in one ReplyWithTopic
     * element.
     */
    public void getMyRepliesWithTopic(int offset, int limit, final ApiCallback<List<ReplyWithTopic>> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v2/me/replies-with-topic/")
                .newBuilder();
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<ReplyWithTopic> replies = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final ReplyWithTopic reply = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), ReplyWithTopic.class);
                                replies.add(reply);
                            }
                            ApiCallbacks.onSuccess(callback, replies);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Topics the signed-in account has marked as favorite, paged like the other /me/ lists.
     */
    public void getFavoriteTopics(int offset, int limit, final ApiCallback<List<Topic>> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v2/me/favorite-topics/")
                .newBuilder();
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<Topic> topics = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final Topic topic = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), Topic.class);
                                topics.add(topic);
                            }
                            ApiCallbacks.onSuccess(callback, topics);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Community notifications are kept apart from the classified notifications of getNotifications
     * and parse into CommunityNotification.
     */
    public void getCommunityNotifications(int offset, int limit, final ApiCallback<List<CommunityNotification>> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(ServerManager.getInstance().getBaseUrl() + "/api/v2/community-notifications/")
                .newBuilder();
        urlBuilder.addQueryParameter("offset", Integer.toString(offset));
        urlBuilder.addQueryParameter("limit", Integer.toString(limit));

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if ( response.isSuccessful() ) {
                        final JsonParser jsonParser = new JsonParser();
                        final JsonElement root = jsonParser.parse(body.string());
                        if ( root instanceof JsonArray ) {
                            final JsonArray jsonArray = root.getAsJsonArray();
                            List<CommunityNotification> notifications = new ArrayList<>();
                            for ( JsonElement jsonElement : jsonArray ) {
                                final CommunityNotification notification = JsonHelper.getInstance().fromJson(jsonElement.getAsJsonObject(), CommunityNotification.class);
                                notifications.add(notification);
                            }
                            ApiCallbacks.onSuccess(callback, notifications);
                        }
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    //endregion

    final class HeaderInterceptor implements Interceptor {
        /**
         * The token captured when init built this interceptor; it is never changed afterwards, so
         * a new token needs a new interceptor by way of init.
         */
        private String authToken;

        public HeaderInterceptor(String authToken) {
            this.authToken = authToken;
        }

        /**
         * Runs for each call on this client and rewrites the outgoing request before it is sent.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {
            final Request original = chain.request();
            Request.Builder requestBuilder = original.newBuilder();
            // App name and version are read from AppInfo on every request rather than cached.
            final String appName = AppInfo.getInstance().appName;
            final String appVersion = AppInfo.getInstance().versionName;
            final String androidVersion = Build.VERSION.RELEASE;
            // header replaces any User-Agent already on the request, while the addHeader calls
            // below append. With app name Shop, version 2.0 and Android 12 the value is Shop/2.0
            // (Android 12).
            requestBuilder.header("User-Agent", String.format("%s/%s (Android %s)", appName, appVersion, androidVersion));
            // A fixed language preference goes out whatever the device locale: Simplified Chinese
            // first with q=1, then English with q=0.9.
            requestBuilder.addHeader("Accept-Language", "zh-Hans;q=1, en;q=0.9");
            // An empty or null token sends no Authorization header; otherwise the value is "Token
            // " followed by the token.
            if ( !TextUtils.isEmpty(authToken) ) {
                requestBuilder.addHeader("Authorization", String.format("Token %s", authToken));
            }
            // The version is also sent as its own header, apart from the User-Agent string.
            requestBuilder.addHeader("X-Client-Version", AppInfo.getInstance().versionName);
            final Request request = requestBuilder.build();
            // OkHttp requests are immutable, so the rebuilt copy is what proceed sends on; the
            // original stays unchanged.
            return chain.proceed(request);
        }
    }

    // region handlers under the names callers use

    /** Hands both outcomes of a call on to another handler. */
    static class ForwardingCallback implements Callback {
        /**
         * The real handler; this wrapper only adds a name and keeps no state of its own.
         */
        private final Callback handler;

        ForwardingCallback(Callback handler) {
            this.handler = handler;
        }

        /**
         * Failures go straight to the handler, unchanged.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            handler.onFailure(call, e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Any IOException the handler throws passes back to OkHttp as if this callback had
            // thrown it.
            handler.onResponse(call, response);
        }
    }

    /** The register answer, an AuthResponse: the handler in RegisterCallback.java. */
    public static final class RegisterCallback extends ForwardingCallback {
        /**
         * Inside this nested class the short name RegisterCallback means the nested class itself,
         * so the package-level handler must be named in full; writing it short would make each
         * instance build another one without end.
         */
        public RegisterCallback(ApiClient client, ApiCallback callback) {
            super(new com.ralmevan.geclassifiedkit.api.RegisterCallback(client, callback));
        }
    }

    /** The social register answer, an AuthResponse: the handler in RegisterCallback.java. */
    public static final class AuthResponseCallback extends ForwardingCallback {
        /**
         * Builds the very same package-level RegisterCallback, so both names handle the answer in
         * exactly the same way.
         */
        public AuthResponseCallback(ApiClient client, ApiCallback callback) {
            super(new com.ralmevan.geclassifiedkit.api.RegisterCallback(client, callback));
        }
    }

    /** An Account answer (e-mail verification): the handler in VerifiedAccountCallback.java. */
    public final class VerifiedAccountCallback extends ForwardingCallback {
        /**
         * This class is not static, so it can only be created through an ApiClient, as client.new
         * VerifiedAccountCallback(cb); it passes that enclosing instance, ApiClient.this, on to
         * the package-level handler.
         */
        public VerifiedAccountCallback(ApiCallback callback) {
            super(new com.ralmevan.geclassifiedkit.api.VerifiedAccountCallback(ApiClient.this, callback));
        }
    }

    /** The forum's sections: a JSON array delivered as a List of Section. */
    public static final class SectionListCallback implements Callback {
        /**
         * A raw ApiCallback, so the list of Section objects is not type-checked against what the
         * caller expects.
         */
        private final ApiCallback callback;

        public SectionListCallback(ApiClient client, ApiCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // ResultDelivery.deliver takes both errors and results here, in place of the
            // ApiCallbacks helpers the endpoint methods use; on failure it gets an ApiError built
            // from the exception's message.
            ResultDelivery.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try (ResponseBody body = response.body()) {
                // An unsuccessful status is delivered as an ApiError, and the early return stops
                // the body from being read a second time below.
                if (!response.isSuccessful()) {
                    ResultDelivery.deliver(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    return;
                }
                // The body is parsed into a tree first, so each element can be mapped to a Section
                // through JsonHelper.
                JsonElement root = JsonParser.parseString(body.string());
                if (root instanceof JsonArray) {
                    List<Section> sections = new ArrayList<>();
                    for (JsonElement element : root.getAsJsonArray()) {
                        sections.add(JsonHelper.getInstance().fromJson(element, Section.class));
                    }
                    // The sections keep the array's order; an empty array delivers an empty list.
                    ResultDelivery.deliver(callback, sections);
                }
            }
        }
    }

    // endregion
}
