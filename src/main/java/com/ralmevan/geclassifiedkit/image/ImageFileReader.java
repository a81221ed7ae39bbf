/*
 * Fetches a URL with the app's shared OkHttp client on a new thread and hands the bytes back to
 * the caller, which waits for them.
 */
package com.ralmevan.geclassifiedkit.image;

import com.ralmevan.geclassifiedkit.api.ApiClient;

import java.util.concurrent.FutureTask;

import okhttp3.Request;
import okhttp3.Response;

/** Downloads an image that is already on the server, for sending it again. */
public final class ImageFileReader {
    private ImageFileReader() {
    }

    /**
     * The bytes at url, or null when they can't be had. The caller waits for them; the download itself runs on a
     * thread of its own, because Android refuses network access on the main thread.
     */
    public static byte[] read(final String url) {
        FutureTask<byte[]> download = new FutureTask<>(() -> {
            try (Response response = ApiClient.getInstance().client.newCall(new Request.Builder().url(url).build()).execute()) {
                // A non-2xx status yields null rather than the error body. The try closes the
                // response either way.
                return response.isSuccessful() ? response.body().bytes() : null;
            }
        });
        new Thread(download).start();
        try {
            return download.get();
        } catch (Exception e) {
            // Any failure becomes null, including an interrupted wait or a network error wrapped
            // in ExecutionException.
            return null;
        }
    }
}
