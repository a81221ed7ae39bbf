package com.ralmevan.geclassifiedkit.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import history.SearchHistoryManager;
import notification.AppNotifier;

/**
 * Empties the in-memory list and removes the stored key. It then broadcasts, so every open history
 * list drops to zero rows.
 */
public final class ConfirmClearListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final SearchHistoryManager manager = SearchHistoryManager.getInstance();
        manager.history.clear();
        final SharedPreferences.Editor editor = manager.preferences.edit();
        editor.remove("co.ralmevan.assistant.search_topic_history");
        editor.apply();

        final Intent intent = new Intent("kSearchHistoryManagerChangedNotification");
        AppNotifier.getInstance().post(intent);
    }
}
