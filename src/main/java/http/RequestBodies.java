/*
 * Holds one shared zero-byte request body with no media type, for calls that must carry a body but
 * send no content.
 */
package http;

import okhttp3.RequestBody;

/** Request bodies shared by requests that send no content. */
public final class RequestBodies {
    /** An empty body, for methods such as DELETE that okhttp builds with one. */
    public static final RequestBody EMPTY = RequestBody.create(null, new byte[0]);

    private RequestBodies() {
    }
}
