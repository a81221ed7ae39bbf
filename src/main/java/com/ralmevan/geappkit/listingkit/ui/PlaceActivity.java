/*
 * Shows one place by name and address with a map that marks it. newIntent turns a PlaceSource into
 * a Location and passes it as JSON; onCreate decodes that JSON, fills the two text views and then
 * attaches a map fragment whose ready callback drops the marker and centres the camera. Up
 * navigation simply finishes the screen.
 */
package com.ralmevan.geappkit.listingkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Location;
import com.ralmevan.geappkit.listingkit.model.PlaceSource;
import com.ralmevan.geappkit.ui.BaseActivity;

/** A listing's place: its name and address over a map with the place marked. */
public class PlaceActivity extends BaseActivity {
    private static final String EXTRA_LOCATION = "com.ralmevan.geappkit.location";

    /**
     * The place is converted to a Location before serialising, so only what Location holds reaches
     * this screen.
     */
    public static Intent newIntent(Context context, PlaceSource place) {
        return new Intent(context, PlaceActivity.class)
                .putExtra(EXTRA_LOCATION, new Gson().toJson(new Location(place), Location.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Location location = new Gson().fromJson(getIntent().getStringExtra(EXTRA_LOCATION), Location.class);
        // A place with a null or empty name falls back to its address, for both the title and the
        // name line.
        final String name = TextUtils.isEmpty(location.name) ? location.address : location.name;
        setTitle(name);
        ((TextView) findViewById(R.id.place_name)).setText(name);
        ((TextView) findViewById(R.id.place_address)).setText(location.address);

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // A new map fragment is attached on every create, and the marker is only added once
        // getMapAsync hands back the map.
        getSupportFragmentManager().beginTransaction().replace(R.id.place_map, mapFragment).commit();
        mapFragment.getMapAsync(map -> {
            LatLng position = new LatLng(location.latitude, location.longitude);
            map.addMarker(new MarkerOptions().position(position).title(name));
            // Uses zoom 15, the same value as the list row's map callback.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
