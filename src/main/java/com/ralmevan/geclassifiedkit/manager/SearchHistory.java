/*
 * Keeps three search-history lists, for classifieds, users and topics, in one shared instance. On
 * creation it fills them from string sets in a private preferences file, and each list is replaced
 * only when its key holds a set.
 */
package com.ralmevan.geclassifiedkit.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralmevan.geappkit.appkit.app.AppInfo;

import java.util.ArrayList;
import java.util.Set;

public final class SearchHistory {

    private static final Object lock = new Object();
    private static SearchHistory instance = null;
    public static SearchHistory getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new SearchHistory();
            }
            return instance;
        }
    }

    public SharedPreferences preferences;
    public ArrayList<String> classifiedHistory;
    public ArrayList<String> userHistory;
    /** The forum's topic searches, newest first while the app runs. */
    public ArrayList<String> history;

    private SearchHistory() {
        classifiedHistory = new ArrayList<>();
        userHistory = new ArrayList<>();
        // All three lists are created before loading, so none is null when a key is missing.
        history = new ArrayList<>();

        // Retrieve search history
        preferences = AppInfo.getInstance().application
                .getSharedPreferences("co.ralmevan.assistant.search_history", Context.MODE_PRIVATE);
        Set<String> historyCache = preferences.getStringSet("co.ralmevan.assistant.search_classified_history",
                null);
        // A list rebuilt from a string set follows the set's iteration order rather than the order
        // in which searches were made, and it holds no duplicates.
        if (historyCache != null) {
            classifiedHistory = new ArrayList<>(historyCache);
        }
        historyCache = preferences.getStringSet("co.ralmevan.assistant.search_user_history",
                null);
        if (historyCache != null) {
            userHistory = new ArrayList<>(historyCache);
        }
        historyCache = preferences.getStringSet("co.ralmevan.assistant.search_topic_history", null);
        if (historyCache != null) {
            history = new ArrayList<>(historyCache);
        }

    }
}
