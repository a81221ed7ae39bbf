// Stand-in for Facebook Audience Network (see NativeAdBase): the ad's choices icon; empty, as no ad is filled.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {
    public AdOptionsView(Context context, NativeAdBase ad, View adLayout) {
        // Takes no children and ignores ad and adLayout, unlike the SDK's view, which shows the
        // AdChoices icon.
        super(context);
    }
}
