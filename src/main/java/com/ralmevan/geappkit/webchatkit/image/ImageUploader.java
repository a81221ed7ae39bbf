package com.ralmevan.geappkit.webchatkit.image;

import android.text.TextUtils;

import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.JsonParser;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.webchatkit.manager.ChatClient;
import com.ralmevan.geappkit.webchatkit.manager.ChatConfig;
import com.ralmevan.geappkit.webchatkit.manager.ChatResources;
import com.ralmevan.geappkit.webchatkit.response.ImageRef;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.aa;
import okhttp3.ab;
import okhttp3.ac;
import okhttp3.e;
import okhttp3.f;
import okhttp3.t;
import okhttp3.u;
import okhttp3.v;
import okhttp3.w;
import okhttp3.y;
import okhttp3.z;

/**
 * Process-wide singleton that posts chat images as multipart forms. Every request goes through an
 * interceptor that adds the user agent, language, client version and, when a token is set, the
 * Authorization header.
 */
public final class ImageUploader {
    // -- Public methods -------------------------------------------------------------------------

    public static ImageUploader getInstance() {
        // Lookup and creation run under LOCK so concurrent first callers share one instance.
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
        setToken(ChatConfig.getInstance().getBaseUrl());
    }

    // -- Public Methods -------------------------------------------------------------------------

    public final void setToken(String token) {
        // client is replaced on every call, so a new token takes effect only through this method.
        w.a_2 builder = ChatClient.getInstance()
                .getHttpClient()
                .b();
        builder.a(new AuthHeaderInterceptor(token));

        client = builder.a();
    }

    /**
     * imageData must be non-null because its length is read. The callback receives the parsed
     * ImageRef on a successful response, or an ApiError on a transport or HTTP failure.
     */
    public final void uploadImage(int toUserId, byte[] imageData,
                                  final ApiCallback<ImageRef> callback) {
        v.a_2 formBuilder = new v.a_2()
                .a(v.e);
        formBuilder.a("to_user_id", Integer.toString(toUserId));
        formBuilder.a("image", "image.jpg",
                aa.a(MEDIA_TYPE_JPEG, imageData, imageData.length));

        z request = new z.a_2()
                .a(ChatResources.getInstance().getPackageName()
                        + "/api/v2/images/")
                .a("POST", formBuilder.a())
                .a();
        // Fire request
        y.a(client, request, false).a(new f() {
            @Override
            public void a(IOException e) {
                // A transport failure reaches the callback only as its localized message.
                String errorMessage = e.getLocalizedMessage();
                ResultDelivery.postFailure(
                        callback,
                        ApiError.fromMessage(errorMessage));
            }

            @Override
            public void a(e call, ab response) throws EOFException {
                // try-with-resources closes the body on both branches. Each branch reads it only
                // once.
                try (ac body = response.g) {
                    if (!response.b()) {
                        ResultDelivery.postFailure(callback,
                                ApiError.fromResponse(response.c,
                                        response.d_4,
                                        body.d()));
                    } else {
                        ImageRef result = JsonParser.getInstance()
                                .fromJson(body.d(), ImageRef.class);
                        ResultDelivery.postSuccess(callback, result);
                    }
                }
            }
        });
    }

    // -- Private Members ------------------------------------------------------------------------

    private static ImageUploader instance;
    private static final u MEDIA_TYPE_JPEG =
            u.b("image/jpeg");
    private static final Object LOCK = new Object();

    /**
     * Package-private so ImageDownloader can send its image-info request with the same headers.
     */
    w client;

    // -- Auth header interceptor ----------------------------------------------------------------

    class AuthHeaderInterceptor implements t {

        public AuthHeaderInterceptor(String token) {
            this.token = token;
        }

        @Override
        public ab a(t.a_2 chain) throws IOException {
            // Get original request
            z original = chain.a();

            // Build new request
            z.a_2 builder = original.a();
            // Produces "<appName>/<versionName> (Android <release>)", built from AppInfo and the
            // OS release.
            String userAgent = String.format("%s/%s (Android %s)",
                    AppInfo.getInstance().appName,
                    AppInfo.getInstance().versionName,
                    android.os.Build.VERSION.RELEASE);
            builder.a("User-Agent", userAgent);
            builder.b("Accept-Language",
                    ChatResources.getInstance().provider.getLanguage());
            // With a null or empty token, no Authorization header is sent at all.
            if (!TextUtils.isEmpty(token)) {
                builder.b("Authorization", String.format("Token %s", token));
            }

            builder.b("X-Client-Version", AppInfo.getInstance().versionName);

            z request = builder.a();
            return chain.a(request);
        }

        private String token;
    }
}
