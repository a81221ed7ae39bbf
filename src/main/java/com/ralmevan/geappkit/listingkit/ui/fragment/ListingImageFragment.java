/*
 * Shows one listing photo as a pager page and, on tap, opens the photo viewer over the whole list
 * of URLs at this page's position. newInstance stores the image as JSON, the position and the URL
 * list in the arguments and also sets image directly; onCreate decodes image again from the
 * arguments, and onCreateView loads it with Picasso and wires the tap.
 */
package com.ralmevan.geappkit.listingkit.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.ListingImage;
import com.ralmevan.geappkit.photoviewerkit.ui.PhotoViewerActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/** One page of a listing's photos; a tap opens all of them in the photo viewer at this one. */
public class ListingImageFragment extends Fragment {
    private static final String ARG_IMAGE = "com.ralmevan.geappkit.listing_image";
    private static final String ARG_POSITION = "com.ralmevan.geappkit.position";
    private static final String ARG_PHOTO_URLS = "com.ralmevan.geappkit.photo_urls";

    public static ListingImageFragment newInstance(ListingImage image, int position, ArrayList<String> photoUrls) {
        ListingImageFragment fragment = new ListingImageFragment();
        Bundle args = new Bundle();
        // Keeping the image in the arguments, not only in the field, lets it survive when the
        // system recreates the fragment.
        args.putString(ARG_IMAGE, new Gson().toJson(image, ListingImage.class));
        args.putInt(ARG_POSITION, position);
        args.putStringArrayList(ARG_PHOTO_URLS, photoUrls);
        fragment.setArguments(args);
        // Set at once so the pager can read image before onCreate has run.
        fragment.image = image;
        return fragment;
    }

    /** The photo shown: the pager finds the page of a photo by it. */
    public ListingImage image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the field with a decoded copy, so after onCreate image is no longer the object
        // given to newInstance.
        image = new Gson().fromJson(requireArguments().getString(ARG_IMAGE), ListingImage.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = (ImageView) inflater.inflate(R.layout.listing_image_fragment, container, false);
        // The same placeholder drawable shows while the photo loads and when the load fails.
        Picasso.get().load(image.imageUrl).placeholder(R.drawable.photo_placeholder)
                .error(R.drawable.photo_placeholder).into(imageView);
        // Position and URLs are read from the arguments when tapped; the position indexes
        // photoUrls, so the viewer opens on this photo.
        imageView.setOnClickListener(v -> startActivity(PhotoViewerActivity.createIntent(requireContext(),
                requireArguments().getStringArrayList(ARG_PHOTO_URLS), requireArguments().getInt(ARG_POSITION))));
        return imageView;
    }
}
