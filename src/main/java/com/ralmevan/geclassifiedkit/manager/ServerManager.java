/*
 * Reads and writes the server origin in the default SharedPreferences. Every read falls back to
 * the server_url resource and strips a trailing slash, so setBaseUrl may store either form.
 */
package com.ralmevan.geclassifiedkit.manager;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geclassifiedkit.R;

/**
 * The server address setting: the origin (scheme, host and port, no trailing slash) that every
 * request path ("/api/vN/...") is appended to. It is kept in the default shared preferences; the
 * string resource server_url is the default.
 */
public final class ServerManager {
    public static final String SERVER_URL_KEY = "co.ralmevan.assistant.server_url";

    /**
     * Created eagerly when the class loads, so getInstance needs no lock.
     */
    private static final ServerManager instance = new ServerManager();

    public static ServerManager getInstance() {
        return instance;
    }

    private ServerManager() {
    }

    public String getBaseUrl() {
        Context context = AppInfo.getInstance().context;
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SERVER_URL_KEY, context.getString(R.string.server_url));
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public String getApiBaseUrl() {
        return getBaseUrl();
    }

    public void setBaseUrl(String url) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next getBaseUrl already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(AppInfo.getInstance().context).edit()
                .putString(SERVER_URL_KEY, url)
                .apply();
    }
}
