/*
 * Holds one process-wide ChatApi and forwards every HTTP client, user load and JSON parse call to
 * it, so chat code reaches the host app's networking through one object. The api field must be
 * assigned before any forwarding method runs, because each one dereferences it directly. A user
 * loaded successfully is handed to ChatCache, and a load error is dropped.
 */
package com.ralmevan.geappkit.webchatkit.manager;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.webchatkit.cache.ChatCache;
import com.ralmevan.geappkit.webchatkit.model.User;
import com.ralmevan.geappkit.webchatkit.response.UserContent;
import com.ralmevan.geappkit.webchatkit.response.ListingContent;

import okhttp3.OkHttpClient;

public final class ChatClient {
  public interface ChatApi {
    OkHttpClient getHttpClient();
    void loadUser(int userId, ApiCallback<User> callback);

    ListingContent parseListing(String json);
    UserContent parseUser(String json);
  }

  private static ChatClient instance;
  private static final Object lock = new Object();

  // Must be set BEFORE used
  public ChatApi api;

  /**
   * Creation and return both happen under the lock, so threads making concurrent first calls still
   * share one instance.
   */
  public static ChatClient getInstance() {
    synchronized (lock) {
      if (instance == null) {
        instance = new ChatClient();
      }
      return instance;
    }
  }

  private ChatClient() {
  }

  public final OkHttpClient getHttpClient() {
    return api.getHttpClient();
  }

  /**
   * Nothing is returned: the result reaches the rest of the code only through ChatCache, and a
   * failed load leaves the cache unchanged without any notice.
   */
  public final void loadUser(int userId) {
    api.loadUser(userId, new ApiCallback<User>() {
      @Override
      public void onSuccess(User user) {
        ChatCache.getInstance().saveUser(user);
      }

      @Override
      public void onError(ApiError e) {
        // no-op
      }
    });
  }

  public final ListingContent parseListing(String json) {
    return api.parseListing(json);
  }

  public final UserContent parseUser(String json) {
    return api.parseUser(json);
  }
}
