/*
 * Uploads JPEG bytes to the chat server as a multipart form and returns the parsed ImageRef
 * through an ApiCallback. Requests go through an OkHttpClient derived from ChatClient's client. An
 * interceptor on that client adds User-Agent, Accept-Language, an optional Authorization header
 * and a client-version header. setToken rebuilds that client, and ImageDownloader also uses it,
 * through the package-visible field, for image-info requests. The singleton is created lazily
 * under a lock.
 */
package com.ralmevan.geappkit.webchatkit.image;

import android.text.TextUtils;

import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.webchatkit.manager.ChatClient;
import com.ralmevan.geappkit.webchatkit.manager.ChatConfig;
import com.ralmevan.geappkit.webchatkit.manager.ChatResources;
import com.ralmevan.geappkit.webchatkit.response.ImageRef;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ImageUploader {
    // -- Public methods -------------------------------------------------------------------------

    public static ImageUploader getInstance() {
        // The lock ensures concurrent first calls create a single instance.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ImageUploader();
            }

            return instance;
        }
    }

    // -- Constructor ----------------------------------------------------------------------------

    /**
     * private: singleton
     */
    private ImageUploader() {
        // Update client
        setToken(ChatConfig.getInstance().getAuthToken());
    }

    // -- Public Methods -------------------------------------------------------------------------

    public final void setToken(String token) {
        // Each call starts again from the base client, so interceptors do not pile up across token
        // changes; calls already enqueued keep running on the old client.
        OkHttpClient.Builder builder = ChatClient.getInstance()
                .getHttpClient()
                .newBuilder();
        // A null or empty token still installs the interceptor, which then omits only the
        // Authorization header.
        builder.addInterceptor(new AuthHeaderInterceptor(token));

        client = builder.build();
    }

    public final void uploadImage(int toUserId, byte[] imageData,
                                  final ApiCallback<ImageRef> callback) {
        MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // The recipient id is sent as a decimal string field.
        formBuilder.addFormDataPart("to_user_id", Integer.toString(toUserId));
        // The whole array goes into a part named "image" with filename "image.jpg" and type
        // image/jpeg.
        formBuilder.addFormDataPart("image", "image.jpg",
                RequestBody.create(MEDIA_TYPE_JPEG, imageData, 0, imageData.length));

        // A POST to the server URL plus "/api/v2/images/".
        Request request = new Request.Builder()
                .url(ChatResources.getInstance().getServerUrl()
                        + "/api/v2/images/")
                .method("POST", formBuilder.build())
                .build();
        // Fire request
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String errorMessage = e.getLocalizedMessage();
                // Transport errors reach the caller as an ApiError built from the exception's
                // message.
                ResultDelivery.postFailure(
                        callback,
                        ApiError.fromMessage(errorMessage));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is closed on both branches once it has been read as a string.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // A non-2xx reply reports the status code, reason and raw body text.
                        ResultDelivery.postFailure(callback,
                                ApiError.fromResponse(response.code(),
                                        response.message(),
                                        body.string()));
                    } else {
                        // A 2xx body is parsed as JSON into an ImageRef for the caller.
                        ImageRef result = JsonHelper.getInstance()
                                .fromJson(body.string(), ImageRef.class);
                        ResultDelivery.postSuccess(callback, result);
                    }
                }
            }
        });
    }

    // -- Private Members ------------------------------------------------------------------------

    private static ImageUploader instance;
    private static final MediaType MEDIA_TYPE_JPEG =
            MediaType.parse("image/jpeg");
    private static final Object LOCK = new Object();

    /**
     * Package-visible so ImageDownloader can send its info request through it; it is replaced on
     * every setToken call.
     */
    OkHttpClient client;

    // -- Auth header interceptor ----------------------------------------------------------------

    class AuthHeaderInterceptor implements Interceptor {

        public AuthHeaderInterceptor(String token) {
            this.token = token;
        }

        /**
         * Runs for every request on this client; the token is fixed when the interceptor is built,
         * so a new token needs setToken.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {
            // Get original request
            Request original = chain.request();

            // Build new request
            Request.Builder builder = original.newBuilder();
            // Format is appName/versionName (Android release), using the device's OS release
            // string.
            String userAgent = String.format("%s/%s (Android %s)",
                    AppInfo.getInstance().appName,
                    AppInfo.getInstance().versionName,
                    android.os.Build.VERSION.RELEASE);
            // header replaces any User-Agent already present, while the addHeader calls append, so
            // a request that already carries those headers ends up with two values.
            builder.header("User-Agent", userAgent);
            builder.addHeader("Accept-Language",
                    ChatResources.getInstance().provider.getLanguage());
            if (!TextUtils.isEmpty(token)) {
                builder.addHeader("Authorization", String.format("Token %s", token));
            }

            builder.addHeader("X-Client-Version", AppInfo.getInstance().versionName);

            Request request = builder.build();
            // Sends the rebuilt request on down the chain; the original request is not sent.
            return chain.proceed(request);
        }

        /**
         * Null or empty means no Authorization header is added.
         */
        private String token;
    }
}
