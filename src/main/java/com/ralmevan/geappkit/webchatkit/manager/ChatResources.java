/*
 * Process-wide holder of the host app's chat branding: app name, server URL, placeholder and error
 * drawables, colors and labels. All of it comes from a ResourceProvider that must be set before
 * use, and each getter forwards to it on every call without caching. Some provider members, such
 * as the language and most status labels, have no wrapper here, so callers reach them through the
 * public provider field.
 */
package com.ralmevan.geappkit.webchatkit.manager;

import android.graphics.drawable.Drawable;

public final class ChatResources {
  public interface ResourceProvider {
    String getAppName();
    // the server's base URL, which the image requests start with
    String getServerUrl();
    // the Accept-Language header of the image requests
    String getLanguage();

    Drawable getPlaceholderDrawable();
    int getPlaceholderColor();

    Drawable getErrorDrawable();

    int getTextColor();
    int getAccentColor();

    String getSendLabel();
    String getSendFailedLabel();
    String getBlockedLabel();
    String getDownloadingLabel();
    String getDownloadFailedLabel();

    String getImageLabel();
    String getListingLabel();
    String getUserLabel();
    String getListingOfferLabel();
    String getListingViewingLabel();
  }

  private static ChatResources instance;
  private static final Object lock = new Object();

  // Must be set BEFORE used
  public ResourceProvider provider;

  /**
   * Creation is synchronized, so every thread gets the same instance; the provider still has to be
   * assigned separately afterwards.
   */
  public static ChatResources getInstance() {
    synchronized (lock) {
      if (instance == null) {
        instance = new ChatResources();
      }
      return instance;
    }
  }

  private ChatResources() {
  }

  public final String getAppName() {
    return provider.getAppName();
  }

  /**
   * The URL is read fresh on each call, so a provider that changes its URL takes effect on the
   * next call.
   */
  public final String getServerUrl() {
    return provider.getServerUrl();
  }

  public final Drawable getPlaceholderDrawable() {
    return provider.getPlaceholderDrawable();
  }

  public final int getPlaceholderColor() {
    return provider.getPlaceholderColor();
  }

  public final Drawable getErrorDrawable() {
    return provider.getErrorDrawable();
  }

  public final int getTextColor() {
    return provider.getTextColor();
  }
  public final int getAccentColor() {
    return provider.getAccentColor();
  }

  public final String getImageLabel() {
    return provider.getImageLabel();
  }

  public final String getListingLabel() {
    return provider.getListingLabel();
  }

  public final String getUserLabel() {
    return provider.getUserLabel();
  }
}
