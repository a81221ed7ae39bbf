/*
 * A lazily created process-wide singleton holding two strings that are set from elsewhere.
 * registerDeviceToken forwards the token through ApiClient only when one is present.
 */
package com.ralmevan.geclassifiedkit.manager;

import android.text.TextUtils;

import com.ralmevan.geclassifiedkit.api.ApiClient;

/** This device's push token, which registerDeviceToken sends to the server, and its id, which sign-up sends. */
public final class DeviceManager {

    private static final Object lock = new Object();
    private static DeviceManager instance = null;
    public static DeviceManager getInstance() {
        // Every call to getInstance goes through lock, so two threads never create two managers.
        synchronized (lock) {
            if (instance == null) {
                instance = new DeviceManager();
            }
            return instance;
        }
    }

    /**
     * Must be set before registerDeviceToken is called, or nothing is sent.
     */
    public String deviceToken;
    public String deviceId;

    private DeviceManager() {
    }

    public final void registerDeviceToken() {
        // TextUtils.isEmpty covers both null and "", so neither sends anything.
        if (!TextUtils.isEmpty(deviceToken)) {
            ApiClient.getInstance().registerDeviceToken(deviceToken);
        }
    }
}
