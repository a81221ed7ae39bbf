package com.ralmevan.geappkit.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralmevan.geappkit.appkit.app.AppInfo;

/**
 * Provides connectivity-related methods.
 */
public final class Connectivity {
    /**
     * Returns true if we have connection to internet.
     *
     * @return true if we have connection to internet.
     */
    public static boolean isConnected() {
        NetworkInfo activeNetwork = getActiveNetworkInfo();
        // No active network gives false, not an exception; a network that exists but is not
        // connected also gives false.
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    /**
     * Reads the connectivity service from the application context held by AppInfo, so no activity
     * is needed.
     */
    private static NetworkInfo getActiveNetworkInfo() {
        Context context = AppInfo.getInstance().application;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo();
    }
}
