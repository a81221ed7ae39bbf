package com.ralmevan.geclassifiedkit.store;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/** The listings the signed-in user opened, newest first, kept in the preferences (at most MAX_COUNT). */
public final class ViewedClassifiedStore {
    private static final String KEY = "co.ralmevan.assistant.viewed_classifieds";
    private static final int MAX_COUNT = 50;
    private static ViewedClassifiedStore instance;

    public static synchronized ViewedClassifiedStore getInstance() {
        if (instance == null) {
            instance = new ViewedClassifiedStore();
        }
        return instance;
    }

    /** Puts the listing first; an earlier view of the same listing is dropped. */
    public synchronized void add(ClassifiedItem classified) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppInfo.getInstance().context);
        Gson gson = new Gson();
        List<ClassifiedItem> items = gson.fromJson(preferences.getString(KEY, "[]"),
                new TypeToken<List<ClassifiedItem>>() { }.getType());
        List<ClassifiedItem> viewed = new ArrayList<>();
        viewed.add(classified);
        for (ClassifiedItem item : items) {
            if (item.id != classified.id && viewed.size() < MAX_COUNT) {
                viewed.add(item);
            }
        }
        preferences.edit().putString(KEY, gson.toJson(viewed)).apply();
    }
}
