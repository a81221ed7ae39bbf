package com.ralmevan.geclassifiedkit.manager;

import android.text.TextUtils;

import com.ralmevan.geclassifiedkit.api.ApiClient;

public final class SearchState {

    private static final Object lock = new Object();
    private static SearchState instance = null;
    public static SearchState getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new SearchState();
            }
            return instance;
        }
    }

    public String keyword;
    public String location;

    private SearchState() {
    }

    public final void submitSearch() {
        // TextUtils.isEmpty covers both null and "", so neither sends anything.
        if (!TextUtils.isEmpty(keyword)) {
            ApiClient.getInstance().registerDeviceToken(keyword);
        }
    }
}
