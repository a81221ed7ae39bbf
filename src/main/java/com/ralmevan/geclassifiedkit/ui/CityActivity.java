/*
 * Shows the cities the server returns in a one-line-per-row list and hands the tapped one back to
 * the caller. The adapter reads the shared cities list, which is filled once when getCities
 * succeeds in onCreate. A tap serializes that City to JSON with Gson under the extra key that
 * getCityExtra later parses, then finishes the screen. A failed load goes to handleError and
 * leaves the list empty.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.widget.list.ListSetup;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.City;

import java.util.ArrayList;
import java.util.List;

/** Picks a city from the server's list; the city comes back with RESULT_OK (read it with getCity). */
public class CityActivity extends ErrorHandlingActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, CityActivity.class);
    }

    /**
     * Builds the same Intent as createIntent, since it only delegates, so a change to how the
     * screen is started belongs in createIntent.
     */
    public static Intent newIntent(Context context) {
        return createIntent(context);
    }

    /**
     * The key string must match the one the row click writes in onBindViewHolder, or the caller
     * reads nothing back.
     */
    public static City getCityExtra(Intent data) {
        return new Gson().fromJson(data.getStringExtra("co.ralmevan.assistant.city"), City.class);
    }

    public static City getCity(Intent data) {
        return getCityExtra(data);
    }

    /**
     * Backing list of the adapter; it is only appended to, by the single load in onCreate, so it
     * stays empty until that answer arrives.
     */
    private final List<City> cities = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            City city = cities.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(city.name);
            // The listener captures this row's City, so a recycled view gets a fresh listener for
            // its new item each time it is bound.
            holder.itemView.setOnClickListener(view -> {
                setResult(RESULT_OK, new Intent().putExtra("co.ralmevan.assistant.city", new Gson().toJson(city)));
                finish();
            });
        }

        @Override
        public int getItemCount() {
            return cities.size();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView recyclerView = findViewById(R.id.city_recycler_view);
        ListSetup.setup(this, recyclerView);
        recyclerView.setAdapter(adapter);

        ApiClient.getInstance().getCities(new ApiCallback<List<City>>() {
            @Override
            public void onSuccess(List<City> result) {
                // Appends rather than replaces; notifyDataSetChanged then redraws every row
                // because no item positions are tracked.
                cities.addAll(result);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(ApiError error) {
                handleError(error);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
