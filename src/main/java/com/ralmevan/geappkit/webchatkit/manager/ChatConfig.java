/*
 * Process-wide access to the signed-in user's id, name, avatar and REST token. Each getter reads
 * from the ConfigProvider on every call without caching, so values follow the provider if it
 * changes. The provider field must be set before any getter runs.
 */
package com.ralmevan.geappkit.webchatkit.manager;

public final class ChatConfig {
  public interface ConfigProvider {
    int getUserId();
    String getUserName();
    String getUserAvatar();
    // the REST API token
    String getAuthToken();
  }

  private static ChatConfig instance;
  private static final Object lock = new Object();

  // Must be set BEFORE used
  public ConfigProvider provider;

  public static ChatConfig getInstance() {
    synchronized (lock) {
      if (instance == null) {
        instance = new ChatConfig();
      }
      return instance;
    }
  }

  private ChatConfig() {
  }

  public final int getUserId() {
    return provider.getUserId();
  }

  public final String getUserName() {
    return provider.getUserName();
  }

  public final String getUserAvatar() {
    return provider.getUserAvatar();
  }

  public final String getAuthToken() {
    return provider.getAuthToken();
  }
}
