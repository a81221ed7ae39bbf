/*
 * Looks up strings, integers and drawables through the Context held by the AppInfo singleton, so
 * callers need none of their own. That context must be set before any of these calls, or they
 * throw a NullPointerException.
 */
package com.ralmevan.geclassifiedkit.util;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.ralmevan.geappkit.appkit.app.AppInfo;

/** The app's resources, for code that has no Context at hand. */
public final class ResourceHelper {
    private ResourceHelper() {
    }

    public static String getString(int id) {
        return AppInfo.getInstance().context.getString(id);
    }

    public static int getInteger(int id) {
        return AppInfo.getInstance().context.getResources().getInteger(id);
    }

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(AppInfo.getInstance().context, id);
    }
}
