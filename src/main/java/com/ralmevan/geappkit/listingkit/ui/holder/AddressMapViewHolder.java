package com.ralmevan.geappkit.listingkit.ui.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.AttributeValue;

/** A listing's address on a map: the screen puts the map fragment into map_container when the row shows. */
public class AddressMapViewHolder extends RecyclerView.ViewHolder {
    public SupportMapFragment mapFragment;
    public AttributeValue attributeValue;

    public AddressMapViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listingkit_address_map, parent, false));
    }
}
