/*
 * Supplies the chat kit with the app name, server URL, colors, drawables, labels and language it
 * displays. The first two come from the current country provider, and the rest come from app
 * resources through ResourceHelper. One instance is created lazily and shared.
 */
package com.ralmevan.geclassifiedkit.manager;

import android.graphics.drawable.Drawable;

import com.ralmevan.geappkit.webchatkit.manager.ChatResources;
import com.ralmevan.geclassifiedkit.ResourceIds.DrawableRes;
import com.ralmevan.geclassifiedkit.ResourceIds.IntegerRes;
import com.ralmevan.geclassifiedkit.ResourceIds.StringRes;
import com.ralmevan.geclassifiedkit.util.ResourceHelper;

public final class ResourceProvider implements ChatResources.ResourceProvider {

    private static final Object lock = new Object();
    private static ResourceProvider instance = null;
    public static ResourceProvider getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ResourceProvider();
            }
            return instance;
        }
    }

    private ResourceProvider() {
    }

    @Override
    public String getAppName() {
        // CountryManager's provider must already be set, or both this method and getServerUrl
        // throw.
        return CountryManager.getInstance().provider.getDisplayName();
    }

    @Override
    public String getServerUrl() {
        // Returns the provider's server URL, not the Android package name.
        return CountryManager.getInstance().provider.getServerUrl();
    }

    @Override
    public Drawable getPlaceholderDrawable() {
        return ResourceHelper.getDrawable(DrawableRes.placeholder);
    }

    @Override
    public int getPlaceholderColor() {
        // The placeholder color reuses the accent color resource, so this method and
        // getAccentColor return the same value.
        return ResourceHelper.getInteger(IntegerRes.accentColor);
    }

    @Override
    public Drawable getErrorDrawable() {
        return ResourceHelper.getDrawable(DrawableRes.error);
    }

    @Override
    public int getTextColor() {
        return ResourceHelper.getInteger(IntegerRes.textColor);
    }

    @Override
    public int getAccentColor() {
        return ResourceHelper.getInteger(IntegerRes.accentColor);
    }

    @Override
    public String getImageLabel() {
        return ResourceHelper.getString(StringRes.imageLabel);
    }

    @Override
    public String getListingLabel() {
        return ResourceHelper.getString(StringRes.listingLabel);
    }

    @Override
    public String getUserLabel() {
        return ResourceHelper.getString(StringRes.userLabel);
    }

    @Override
    public String getListingOfferLabel() {
        return ResourceHelper.getString(StringRes.listingOfferLabel);
    }

    @Override
    public String getListingViewingLabel() {
        return ResourceHelper.getString(StringRes.listingViewingLabel);
    }

    @Override
    public String getSendLabel() {
        return ResourceHelper.getString(StringRes.sendLabel);
    }

    @Override
    public String getSendFailedLabel() {
        return ResourceHelper.getString(StringRes.sendFailedLabel);
    }

    @Override
    public String getBlockedLabel() {
        return ResourceHelper.getString(StringRes.blockedLabel);
    }

    @Override
    public String getDownloadingLabel() {
        return ResourceHelper.getString(StringRes.downloadingLabel);
    }

    @Override
    public String getDownloadFailedLabel() {
        return ResourceHelper.getString(StringRes.downloadFailedLabel);
    }

    @Override
    public String getLanguage() {
        // A fixed language list in HTTP q-value form, in which Simplified Chinese at weight 1
        // ranks above English at 0.9, whatever the country or device locale.
        return "zh-Hans;q=1, en;q=0.9";
    }
}
