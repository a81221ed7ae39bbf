// Stand-in for Facebook Audience Network (see NativeAdBase): a native ad for one placement; never filled.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    /**
     * This does nothing here; the SDK registers these views for clicks and impressions.
     */
    public void registerViewForInteraction(View adView, View mediaView, View iconView, List<View> clickableViews) {
    }
}
