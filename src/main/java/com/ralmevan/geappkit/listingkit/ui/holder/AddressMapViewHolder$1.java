package com.ralmevan.geappkit.listingkit.ui.holder;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralmevan.geappkit.listingkit.model.PlaceSource;

/** Sets up a listing's map once it is ready: a marker on the listing's place, the camera over it. */
public final class AddressMapViewHolder$1 implements OnMapReadyCallback {
    private static final float ZOOM = 15;
    final AddressMapViewHolder holder;
    final PlaceSource place;

    public AddressMapViewHolder$1(AddressMapViewHolder holder, PlaceSource place) {
        this.holder = holder;
        this.place = place;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        LatLng position = new LatLng(place.getLatitude(), place.getLongitude());
        map.addMarker(new MarkerOptions().position(position).title(place.getAddress()));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM));
    }
}
