package com.ralmevan.geappkit.appkit.broadcast;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralmevan.geappkit.appkit.app.AppInfo;

/** The app's in-process broadcasts, over LocalBroadcastManager. */
public final class BroadcastRegistry {
    private static final BroadcastRegistry instance = new BroadcastRegistry();

    public static BroadcastRegistry getInstance() {
        return instance;
    }

    private LocalBroadcastManager manager() {
        return LocalBroadcastManager.getInstance(AppInfo.getInstance().application);
    }

    public void sendBroadcast(Intent intent) {
        manager().sendBroadcast(intent);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager().registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager().unregisterReceiver(receiver);
    }
}
