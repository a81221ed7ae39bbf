// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk, not served by the registry;
// the ad service is not rebuilt): every ad request answers "no fill", so no ad is ever loaded and the code's ad row
// stays empty. Only the members the app calls are here.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdBase {
    /** Which part of an ad a view shows. */
    public enum NativeComponentTag {
        AD_ICON, AD_TITLE, AD_BODY, AD_SOCIAL_CONTEXT, AD_CALL_TO_ACTION;

        public static void tagView(View view, NativeComponentTag tag) {
            view.setTag(tag);
        }
    }

    final Context context;
    final String placementId;

    NativeAdBase(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /** Asks for an ad: there is no fill. */
    public void loadAd() {
    }

    /**
     * This always gives false here, and loadAd calls no listener, while every getter below gives
     * null; the SDK fills these once an ad loads.
     */
    public boolean isAdLoaded() {
        return false;
    }

    public String getAdHeadline() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public boolean hasCallToAction() {
        return false;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getSponsoredTranslation() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public void unregisterView() {
    }
}
