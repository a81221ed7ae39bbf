// Stand-in for Google Maps (see SupportMapFragment): called with the map once it can be set up.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
