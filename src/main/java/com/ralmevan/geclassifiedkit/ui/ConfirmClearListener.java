/*
 * Yes-button handler that empties the shared SearchHistory. It clears the in-memory list, removes
 * the stored preference key, and then broadcasts the change notification so registered lists
 * redraw. The broadcast comes last so receivers read the list after it has been emptied.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geclassifiedkit.manager.SearchHistory;

public final class ConfirmClearListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final SearchHistory manager = SearchHistory.getInstance();
        manager.history.clear();
        final SharedPreferences.Editor editor = manager.preferences.edit();
        // This is the same key SearchTopicActivity writes the history set under.
        editor.remove("co.ralmevan.assistant.search_topic_history");
        editor.apply();

        final Intent intent = new Intent("kSearchHistoryManagerChangedNotification");
        BroadcastRegistry.getInstance().sendBroadcast(intent);
    }
}
