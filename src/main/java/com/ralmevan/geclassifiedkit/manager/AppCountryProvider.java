/*
 * Fixed country settings for this app, read through CountryManager: a constant region code, the
 * app's name, and server addresses. The addresses are taken from ServerManager on every call, so a
 * changed setting applies at once.
 */
package com.ralmevan.geclassifiedkit.manager;

import com.ralmevan.geappkit.appkit.app.AppInfo;

/**
 * The app's market: Malaysia, where a city is picked at sign-up. Its callers prefix request paths
 * with getBaseUrl() and (through the chat's resources) getServerUrl(), so both answer the
 * server address from ServerManager.
 */
public final class AppCountryProvider implements CountryManager.CountryProvider {

    @Override
    public String getDisplayName() {
        return AppInfo.getInstance().appName;
    }

    @Override
    public String getBaseUrl() {
        return ServerManager.getInstance().getBaseUrl();
    }

    @Override
    public String getCountryCode() {
        return "MY";
    }

    @Override
    public String getServerUrl() {
        // Same value as getBaseUrl, and likewise with no trailing slash.
        return ServerManager.getInstance().getBaseUrl();
    }

    /** Drops the market's cached categories and forum sections, so they load again. */
    @Override
    public void clearCache() {
        CategoryCache.getInstance().categories = null;
        SectionCache.getInstance().sections = null;
    }

    @Override
    public void refresh() {
        // Refreshing only drops the caches. Reloading is left to whoever reads them next.
        clearCache();
    }
}
