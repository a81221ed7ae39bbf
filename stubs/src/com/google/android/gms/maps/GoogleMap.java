// Stand-in for Google Maps (see SupportMapFragment): the map the code sets up. Its placeholder lists the markers'
// titles and where the camera looks.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public final class GoogleMap {
    private final TextView placeholder;
    private String markers = "";
    private LatLng camera;

    GoogleMap(TextView placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * This returns nothing, where the library returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
        markers += (markers.isEmpty() ? "" : "\n") + (options.title != null ? options.title : "•");
        show();
    }

    /**
     * The update's zoom is ignored.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update.target;
        show();
    }

    private void show() {
        placeholder.setText(camera == null ? markers
                : markers + String.format(Locale.US, "\n(%.4f, %.4f)", camera.latitude, camera.longitude));
    }
}
