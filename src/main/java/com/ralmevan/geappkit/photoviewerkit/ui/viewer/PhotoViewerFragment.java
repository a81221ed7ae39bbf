/*
 * Shows one image in a zoomable PhotoView and reports taps to the hosting activity. The URL
 * travels in the fragment's arguments: newInstance stores it, onCreate reads it back, and
 * onViewCreated loads it with Picasso, using one placeholder for both loading and error. The host
 * must implement ViewerListener or attaching fails. The listener is held only between onAttach and
 * onDetach.
 */
package com.ralmevan.geappkit.photoviewerkit.ui.viewer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralmevan.geappkit.R;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.OnViewTapListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public final class PhotoViewerFragment extends Fragment {

    // -- Class level constructor ----------------------------------------------------------------

    public static PhotoViewerFragment newInstance(String imageUrl) {
        // The URL is stored under the "com.ralmevan.geappkit.photo_url" key, and the same key is
        // read back below, so the two must change together.
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString("com.ralmevan.geappkit.photo_url", imageUrl);
        // Arguments are kept across fragment recreation, so the URL is still there when the system
        // rebuilds the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    // -- Lifecycle ------------------------------------------------------------------------------

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null only when the fragment was built without newInstance; imageUrl then
        // stays null and no image is loaded.
        if (getArguments() != null) {
            imageUrl = getArguments().getString("com.ralmevan.geappkit.photo_url");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_viewer, container, false);
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Init photo view
        PhotoView photoView = view.findViewById(R.id.photo_view);
        // A null or empty URL skips loading, so the layout's own content stays, but the tap
        // listener below is still set.
        if (!TextUtils.isEmpty(imageUrl)) {
            RequestCreator requestCreator = Picasso.get()
                    .load(imageUrl)
                    .placeholder(R.drawable.photo_placeholder)
                    .error(R.drawable.photo_placeholder);
            // With noFade the loaded image replaces the placeholder at once, without a crossfade.
            requestCreator.noFade();
            // The Context tag groups this request, so Picasso pause, resume and cancel calls with
            // the same tag act on it. The null callback means no success or error notice is given.
            requestCreator.tag(getContext()).into(photoView, null);
        }

        photoView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // Taps can arrive after onDetach has cleared the listener, so they are dropped
                // then.
                if (listener != null) {
                    listener.onViewTap();
                }
            }
        });

        // Flings are left unhandled
        photoView.setOnSingleFlingListener((e1, e2, velocityX, velocityY) -> false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here, at attach time, means a host that lacks ViewerListener is found before any
        // tap.
        if (context instanceof ViewerListener) {
            listener = (ViewerListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ViewerListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the field drops the fragment's reference to the detached activity.
        listener = null;
    }

    // -- Interfaces -----------------------------------------------------------------------------

    public interface ViewerListener {
        /**
         * Called for each tap on the photo; the tap coordinates are not passed on.
         */
        void onViewTap();
    }

    // -- Properties -----------------------------------------------------------------------------

    public String imageUrl;

    /**
     * Non-null only between onAttach and onDetach.
     */
    private ViewerListener listener;

}
