package com.ralmevan.adkit.manager;

import android.content.Context;

import com.facebook.ads.NativeAd;
import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.app.AppInfo;

/** Keeps a native ad ready for the listing pages: nativeAd is the last one filled, null while none has been. */
public final class NativeAdManager {
    private static NativeAdManager instance;

    public NativeAd nativeAd;

    /** The first call asks for the first ad. */
    public static synchronized NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager();
            instance.loadNextAd();
        }
        return instance;
    }

    /** Asks for the next ad; nativeAd stays until another one is filled. */
    public void loadNextAd() {
        Context context = AppInfo.getInstance().context;
        NativeAd next = new NativeAd(context, context.getString(R.string.native_ad_placement_id));
        next.loadAd();
        if (next.isAdLoaded()) {
            nativeAd = next;
        }
    }
}
