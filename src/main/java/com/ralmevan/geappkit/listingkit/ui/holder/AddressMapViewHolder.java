/*
 * Holds a list row's map slot together with what the screen keeps about it: the map fragment it
 * places into the row and the attribute value being shown. PlaceMarkerCallback is handed to the
 * fragment's getMapAsync and, once the map is ready, marks the place and moves the camera onto it.
 */
package com.ralmevan.geappkit.listingkit.ui.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.AttributeValue;
import com.ralmevan.geappkit.listingkit.model.PlaceSource;

/** A listing's address on a map: the screen puts the map fragment into map_container when the row shows. */
public class AddressMapViewHolder extends RecyclerView.ViewHolder {
    /**
     * Public and mutable so the screen can keep the fragment it attached next to the row that
     * shows it, and likewise the value.
     */
    public SupportMapFragment mapFragment;
    public AttributeValue attributeValue;

    public AddressMapViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listingkit_address_map, parent, false));
    }

    /** Sets up a listing's map once it is ready: a marker on the listing's place, the camera over it. */
    public static final class PlaceMarkerCallback implements OnMapReadyCallback {
        /**
         * Matches the zoom PlaceActivity uses for its own map.
         */
        private static final float ZOOM = 15;
        final AddressMapViewHolder holder;
        final PlaceSource place;

        public PlaceMarkerCallback(AddressMapViewHolder holder, PlaceSource place) {
            this.holder = holder;
            this.place = place;
        }

        @Override
        public void onMapReady(GoogleMap map) {
            // Coordinates and address are read from the place when the map becomes ready, not when
            // the callback is built; moveCamera jumps there without animating.
            LatLng position = new LatLng(place.getLatitude(), place.getLongitude());
            map.addMarker(new MarkerOptions().position(position).title(place.getAddress()));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM));
        }
    }
}
