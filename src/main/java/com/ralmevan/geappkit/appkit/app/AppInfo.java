package com.ralmevan.geappkit.appkit.app;

import android.app.Application;
import android.content.Context;

/** What the kit knows of the host app; the Application fills it at start-up. */
public final class AppInfo {
    private static final AppInfo instance = new AppInfo();

    public Application application;
    public Context context;
    public String appName;
    public String versionName;
    public boolean authorizeImageDownloads;

    public static AppInfo getInstance() {
        return instance;
    }
}
