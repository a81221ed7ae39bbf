// Stand-in for Google Maps (com.google.android.gms:play-services-maps, not served by the registry; the map
// service is not rebuilt): a fragment that shows a plain placeholder in the map's place and, once its view is
// there, hands the code's OnMapReadyCallback a GoogleMap, so the code's own map setup runs.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (map != null) ready();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A text view stands where the library draws the map, so only marker titles and the camera
        // point appear.
        TextView placeholder = new TextView(inflater.getContext());
        placeholder.setBackgroundColor(Color.rgb(0xDD, 0xE6, 0xD5));
        placeholder.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setMinimumHeight((int) (160 * inflater.getContext().getResources().getDisplayMetrics().density));
        map = new GoogleMap(placeholder);
        return placeholder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ready();
    }

    private void ready() {
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : callbacks) callback.onMapReady(map);
    }
}
