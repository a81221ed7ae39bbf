/*
 * Downloads the image attached to a chat message in two chained asynchronous requests and records
 * the outcome in MessageCache. The message payload is parsed for an image id. The image info (an
 * ImageRef) is then fetched through ImageUploader's client, and the file at its URL is fetched
 * with this class's own client. The file is written to the cache directory under the message id,
 * handed to ImageCache, and the decoded bitmap is stored on the message. Status changes
 * (downloading, failed) and the bitmap update happen only for messages the current user sent or
 * received. The singleton is created lazily under a lock.
 */
package com.ralmevan.geappkit.webchatkit.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.webchatkit.store.MessageCache;
import com.ralmevan.geappkit.webchatkit.manager.ChatClient;
import com.ralmevan.geappkit.webchatkit.manager.ChatConfig;
import com.ralmevan.geappkit.webchatkit.manager.ChatResources;
import com.ralmevan.geappkit.webchatkit.manager.ImageCache;
import com.ralmevan.geappkit.webchatkit.model.ChatMessage;
import com.ralmevan.geappkit.webchatkit.model.MessageStatus;
import com.ralmevan.geappkit.webchatkit.response.ImageRef;
import com.ralmevan.geappkit.webchatkit.response.ImageResponse;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

public final class ImageDownloader {
    // -- Public methods -------------------------------------------------------------------------

    public static ImageDownloader getInstance() {
        // The lock makes lazy creation safe: concurrent first calls still produce a single
        // instance.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ImageDownloader();
            }

            return instance;
        }
    }

    // -- Constructor ----------------------------------------------------------------------------

    /**
     * private: singleton
     */
    private ImageDownloader() {
        // ChatClient must be ready before the first getInstance. newBuilder keeps the base
        // client's connection pool and dispatcher, and only the timeouts below differ.
        OkHttpClient.Builder builder =
                ChatClient.getInstance()
                        .getHttpClient()
                        .newBuilder();
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.writeTimeout(10L, TimeUnit.SECONDS);
        // Connect and write each give up after 10 s, and each read after 30 s without data.
        builder.readTimeout(30L, TimeUnit.SECONDS);
        client = builder.build();
    }

    /**
     * Returns at once; the result is seen only through MessageCache updates made from the network
     * callbacks.
     */
    public void download(final ChatMessage message) {
        String payloadText = message.payload
                .getText();
        final ImageResponse imageResponse = ImageResponse.fromJson(payloadText);
        // If the payload text does not parse into an ImageResponse, the message is marked failed
        // without any network call.
        if (imageResponse == null) {
            markDownloadFailed(message);
            return;
        }

        // Ids of zero or below count as no image; for example imageId 0 marks the message failed.
        if (imageResponse.imageId <= 0) {
            markDownloadFailed(message);
            return;
        }

        // Getting the uploader here creates it, with its auth interceptor, if it does not exist
        // yet.
        ImageUploader uploader = ImageUploader.getInstance();
        int imageId = imageResponse.imageId;
        // Receives the outcome of the image-info request through ResultDelivery; on success it
        // starts the file download.
        final ApiCallback callback = new ApiCallback() {
                    @Override
                    public void onFailure(ApiError error) {
                        markDownloadFailed(message);
                    }

                    @Override
                    public void onSuccess(Object object) {
                        // The cast holds because the info request posts an ImageRef parsed from
                        // the response body.
                        ImageRef ref = (ImageRef) object;
                        Request.Builder builder =
                                new Request.Builder()
                                        .url(ref.imageUrl);
                        // The token is sent only when the app setting allows it and a non-empty
                        // token exists; the header then reads "Token " followed by the token.
                        if (AppInfo.getInstance().authorizeImageDownloads
                                && !TextUtils.isEmpty(ChatConfig.getInstance().getAuthToken())) {
                            builder.addHeader("Authorization",
                                    String.format("Token %s", ChatConfig.getInstance().getAuthToken()));
                        }
                        Request request = builder.build();
                        // The downloading status is set only once the image URL is known, not
                        // during the info request.
                        if (isRelatedToCurrentUser(message)) {
                            MessageCache.getInstance()
                                    .updateMessageStatus(message.payload.getMessageId(),
                                            MessageStatus.ChatMessageStatusDownloading);
                        }
                        client.newCall(request)
                                .enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        markDownloadFailed(message);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // try-with-resources closes the body on both the error
                                        // branch and the save branch.
                                        try (ResponseBody body = response.body()) {
                                            if (!response.isSuccessful()) {
                                                markDownloadFailed(message);
                                            } else {
                                                // Save file
                                                int messageId = message.payload.getMessageId();
                                                // Locale.US keeps the digits ASCII on any device;
                                                // for example message id 42 gives "42.jpg" in the
                                                // app cache directory.
                                                String filename =
                                                        String.format(Locale.US, "%d.jpg",
                                                                messageId);
                                                File file =
                                                        new File(AppInfo.getInstance().context.getCacheDir(), filename);
                                                // A file left by an earlier download for the same
                                                // message id is deleted before the new one is
                                                // written.
                                                if (file.exists()) {
                                                    file.getCanonicalFile()
                                                            .delete();
                                                }
                                                // The sink is closed when this block ends, so all
                                                // bytes are flushed before saveImage reads the file.
                                                try (BufferedSink sink =
                                                        Okio.buffer(Okio.sink(file))) {
                                                    sink.writeAll(response.body().source());
                                                }

                                                // ImageCache's save result alone decides between
                                                // updating the message and marking it failed.
                                                boolean writeSuccess =
                                                        ImageCache.getInstance()
                                                                .saveImage(file,
                                                                        messageId);

                                                if (writeSuccess) {
                                                    // Only update messages that belong to the current user
                                                    if (isRelatedToCurrentUser(message)) {
                                                        // When loadBitmap returns null, neither the image
                                                        // nor the status of the message is changed.
                                                        Bitmap bitmap =
                                                                ImageCache.getInstance()
                                                                        .loadBitmap(messageId);
                                                        if (bitmap != null) {
                                                            MessageCache.getInstance()
                                                                    .updateMessageImage(messageId,
                                                                            bitmap);
                                                        }
                                                    }
                                                } else {
                                                    markDownloadFailed(message);
                                                }
                                            }
                                        }
                                    }
                                });
                    }
                };

        // The request goes to the server URL plus "/api/v2/images/{id}/", for example id 42 gives
        // "/api/v2/images/42/". It is sent through ImageUploader's client, so that client's
        // interceptor adds its headers.
        Request imageInfoRequest = new Request.Builder()
                .url(ChatResources.getInstance().getServerUrl()
                        + String.format(Locale.US, "/api/v2/images/%d/", imageId))
                .build();
        // Fetch the image info, then download the image file
        uploader.client.newCall(imageInfoRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors reach the callback's onFailure, which marks the message failed.
                ResultDelivery.postFailure(callback,
                        ApiError.fromMessage(e.getLocalizedMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // A non-2xx reply becomes an ApiError carrying the status code, reason and
                        // body text.
                        ResultDelivery.postFailure(callback,
                                ApiError.fromResponse(response.code(),
                                        response.message(),
                                        body.string()));
                    } else {
                        // The parsed ImageRef goes to the callback's onSuccess, which starts the
                        // file download.
                        ImageRef result = JsonHelper.getInstance()
                                .fromJson(body.string(), ImageRef.class);
                        ResultDelivery.postSuccess(callback, result);
                    }
                }
            }
        });
    }

    // -- Private Methods ------------------------------------------------------------------------

    static void markDownloadFailed(ChatMessage message) {
        // Messages that do not involve the current user are left untouched.
        if (isRelatedToCurrentUser(message)) {
            MessageCache.getInstance()
                    .updateMessageStatus(message.payload.getMessageId(),
                            MessageStatus.ChatMessageStatusDownloadFailed);
        }
    }

    /**
     * True when the current user id equals the sender or the recipient; for example current 7,
     * from 3, to 7 gives true.
     */
    static boolean isRelatedToCurrentUser(ChatMessage message) {
        return MessageCache.getInstance().currentUserId == message.payload.getFromUserId()
                || MessageCache.getInstance().currentUserId == message.payload.getToUserId();
    }

    // -- Private Members ------------------------------------------------------------------------

    private static ImageDownloader instance;
    /**
     * Guards only the lazy creation of instance.
     */
    private static final Object LOCK = new Object();

    /**
     * Built once in the constructor and used only for the image-file request; the info request
     * uses ImageUploader's client.
     */
    private OkHttpClient client;

}
