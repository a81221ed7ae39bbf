package com.ralmevan.geappkit.appkit.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

/** What the kit knows of the host app; the Application fills it at start-up. */
public final class AppInfo {
    private static final AppInfo instance = new AppInfo();

    public Application application;
    public Context context;
    public String appName;
    public String versionName;
    public boolean authorizeImageDownloads;
    /** The bitmap configuration of the app's Picasso image requests. */
    public Bitmap.Config imageRequestOption = Bitmap.Config.ARGB_8888;

    public static AppInfo getInstance() {
        return instance;
    }
}
