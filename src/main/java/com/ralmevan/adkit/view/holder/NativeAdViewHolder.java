package com.ralmevan.adkit.view.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.NativeAd;
import com.ralmevan.geappkit.R;

/** A native ad row: the host binds the ad's texts and registers the views; nativeAd is the ad last bound. */
public class NativeAdViewHolder extends RecyclerView.ViewHolder {
    public NativeAd nativeAd;
    public final ViewGroup nativeAdLayout;
    public final View adView;
    public final ViewGroup adChoicesContainer;
    public final ImageView adIconView;
    public final ImageView mediaView;
    public final TextView headlineTextView;
    public final TextView bodyTextView;
    public final TextView sponsoredTextView;
    public final TextView socialContextTextView;
    public final Button callToActionButton;

    public NativeAdViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.native_ad_item, parent, false));
        nativeAdLayout = (ViewGroup) itemView;
        adView = itemView.findViewById(R.id.ad_view);
        adChoicesContainer = itemView.findViewById(R.id.ad_choices_container);
        adIconView = itemView.findViewById(R.id.ad_icon);
        mediaView = itemView.findViewById(R.id.ad_media);
        headlineTextView = itemView.findViewById(R.id.ad_headline);
        bodyTextView = itemView.findViewById(R.id.ad_body);
        sponsoredTextView = itemView.findViewById(R.id.ad_sponsored);
        socialContextTextView = itemView.findViewById(R.id.ad_social_context);
        callToActionButton = itemView.findViewById(R.id.ad_call_to_action);
    }
}
