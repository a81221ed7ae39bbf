/*
 * Lets the user pick a store from the server's list for the account's location. The store is
 * returned together with every extra the activity was started with. The GET is built by hand and
 * sent with the shared OkHttp client. Its outcome goes through ApiCallbacks to an ApiCallback:
 * success fills the list and failure goes to handleError. The position extra is never read here;
 * it is copied into the result so the caller can tell which row the store is for.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiCallbacks;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.manager.ServerManager;
import com.ralmevan.geclassifiedkit.model.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Picks a store (a named place with an address) among those the server lists for the account's city
 * (GET /api/v6/stores/?city_id=N); the store and the caller's attribute row come back.
 */
public class StorePickerActivity extends ErrorHandlingActivity {
    private static final String EXTRA_STORE = "co.ralmevan.assistant.store";
    private static final String EXTRA_POSITION = "co.ralmevan.assistant.position";

    public static Intent createIntent(Context context, int position) {
        return new Intent(context, StorePickerActivity.class).putExtra(EXTRA_POSITION, position);
    }

    public static int getPosition(Intent data) {
        // -1 when the result carries no position extra.
        return data.getIntExtra(EXTRA_POSITION, -1);
    }

    /**
     * Returns the same value as getPosition.
     */
    public static int getAttributeIndex(Intent data) {
        return getPosition(data);
    }

    public static Store getStore(Intent data) {
        return new Gson().fromJson(data.getStringExtra(EXTRA_STORE), Store.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice);
        final ApiCallback<Store[]> callback = new ApiCallback<Store[]>() {
            @Override
            public void onSuccess(Store[] stores) {
                show(stores);
            }

            @Override
            public void onFailure(ApiError error) {
                handleError(error);
            }
        };
        Request request = new Request.Builder().url(ServerManager.getInstance().getBaseUrl()
                + "/api/v6/stores/?city_id=" + AccountManager.getInstance().getLocationId()).build();
        ApiClient.getInstance().client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body on both branches, and each branch reads
                // body.string() once.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful()) {
                        // A successful body is parsed as a JSON array of stores.
                        ApiCallbacks.onSuccess(callback, JsonHelper.getInstance().fromJson(body.string(), Store[].class));
                    } else {
                        ApiCallbacks.onError(callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure, such as no connection, becomes an ApiError built from the
                // exception's message.
                ApiCallbacks.onError(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }
        });
    }

    private void show(final Store[] stores) {
        List<String> names = new ArrayList<>();
        // Each row shows the name and address on two lines. The rows follow the array's order, so
        // a row index is an index into stores.
        for (Store store : stores) names.add(store.name + "\n" + store.address);
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, row, id) -> {
            // putExtras(getIntent()) copies the starting extras, including the position, so
            // getPosition works on the result.
            setResult(RESULT_OK, new Intent().putExtras(getIntent())
                    .putExtra(EXTRA_STORE, new Gson().toJson(stores[row], Store.class)));
            finish();
        });
    }
}
