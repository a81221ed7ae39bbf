/*
 * Shows one banner image and acts on a tap. newInstance stores the banner as a JSON string plus an
 * index in the fragment arguments, and onCreate parses them back. onCreateView loads the image
 * with Picasso. The click handler opens a link, user, classified or category screen according to
 * the banner's type. Each tap then sends a fire-and-forget access report for the banner's id to
 * the server.
 */
package com.ralmevan.geclassifiedkit.ui.category;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.BannerAccessCallback;
import com.ralmevan.geclassifiedkit.manager.CountryManager;
import com.ralmevan.geclassifiedkit.model.Banner;
import com.ralmevan.geclassifiedkit.model.BannerType;
import com.ralmevan.geclassifiedkit.ui.CategoryActivity;
import com.ralmevan.geclassifiedkit.ui.ClassifiedActivity;
import com.ralmevan.geclassifiedkit.ui.UserActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Locale;

import okhttp3.Request;

public final class BannerFragment extends Fragment {
    /**
     * Rebuilt from the arguments in onCreate. Both the view setup and the click handler read it.
     */
    private Banner banner;
    int bannerIndex;

    public static BannerFragment newInstance(Banner banner, int bannerIndex) {
        BannerFragment fragment = new BannerFragment();
        Bundle args = new Bundle();

        // The banner goes through Gson so it fits in a Bundle. The fragment therefore works on a
        // new copy, not the caller's object.
        String bannerJSON = new com.google.gson.Gson().toJson(banner, Banner.class);
        // These keys must match the ones read back in onCreate.
        args.putString("co.golisting.listing.banner", bannerJSON);
        args.putInt("co.golisting.listing.banner_index", bannerIndex);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        if (null != args) {
            String bannerJSON = args.getString("co.golisting.listing.banner");
            if (null != bannerJSON) {
                this.banner = new com.google.gson.Gson().fromJson(bannerJSON, Banner.class);
            }

            // Defaults to 0 when the argument is absent.
            this.bannerIndex = args.getInt("co.golisting.listing.banner_index", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_banner, container, false);

        ImageView imageView = view.findViewById(R.id.image_view);
        // With an empty image URL no load is started, and the view keeps its layout default.
        if (!TextUtils.isEmpty(banner.imageUrl)) {
            RequestCreator request = Picasso.get().load(banner.imageUrl);
            request.noFade();
            // The request is tagged with the host context, so Picasso can pause or cancel all of
            // that context's requests by tag.
            request.tag(this.getContext()).into(imageView, null);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is compared with each BannerType constant's mValue. An unknown type, or
                // a matching type without its payload, opens nothing but is still reported.
                if (banner.type == BannerType.BannerTypeLink.mValue) {
                    if (!TextUtils.isEmpty(banner.link)) {
                        Uri.Builder builder = Uri.parse(banner.link).buildUpon();
                        Uri uri = builder.build();
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                } else if (banner.type == BannerType.BannerTypeUser.mValue) {
                    if (null != banner.user) {
                        Intent intent = UserActivity.newIntent(getActivity(), banner.user);
                        startActivity(intent);
                    }
                } else if (banner.type == BannerType.BannerTypeClassified.mValue) {
                    if (null != banner.classified) {
                        Intent intent = ClassifiedActivity.newIntent(getActivity(), banner.classified);
                        startActivity(intent);
                    }
                } else if (banner.type == BannerType.BannerTypeCategory.mValue) {
                    if (null != banner.category) {
                        Intent intent = CategoryActivity.newIntent(getActivity(), banner.category);
                        startActivity(intent);
                    }
                }

                // Reports the banner access to the server; the result is ignored.
                ApiClient apiClient = ApiClient.getInstance();
                // The id is captured for the report URL.
                final int identifier = banner.id;
                ApiCallback callback = new ApiCallback() {
                    @Override
                    public void onFailure(ApiError error) {
                    }

                    @Override
                    public void onSuccess(Object response) {
                    }
                };
                // Example: with id 42 the path is "/api/v2/access-banner/42/" after the country's
                // server URL. Locale.US keeps the digits ASCII.
                Request request = new Request.Builder()
                        .url(CountryManager.getInstance().getServerUrl()
                                + String.format(Locale.US, "/api/v2/access-banner/%d/", Integer.valueOf(identifier)))
                        .build();
                // Enqueued on the ApiClient's HTTP client so it runs off the calling thread. The
                // response is handed to BannerAccessCallback wrapping the empty callback.
                apiClient.client.newCall(request)
                        .enqueue(new BannerAccessCallback(apiClient, callback));
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
