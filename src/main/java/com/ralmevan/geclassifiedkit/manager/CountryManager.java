/*
 * Passes country-dependent questions to a pluggable CountryProvider held in one shared instance,
 * while server and API addresses come from ServerManager instead.
 */
package com.ralmevan.geclassifiedkit.manager;

public final class CountryManager {

    private static final Object lock = new Object();
    private static CountryManager instance = null;
    public static CountryManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new CountryManager();
            }
            return instance;
        }
    }

    public interface CountryProvider {
        String getDisplayName();
        String getBaseUrl();
        String getCountryCode();
        String getServerUrl();
        void clearCache();
        void refresh();
    }

    /**
     * Must be assigned before any method except the two ServerManager ones is called, since each
     * of those methods reads it without a null check.
     */
    public CountryProvider provider;

    private CountryManager() {
    }

    public final boolean isMalaysiaOrAustralia() {
        // contentEquals is case-sensitive, so only the exact codes MY and AU match.
        return provider.getCountryCode().contentEquals("MY") || provider.getCountryCode().contentEquals("AU");
    }

    public final boolean isSingapore() {
        return provider.getCountryCode().contentEquals("SG");
    }

    public final String getCountryCode() {
        return provider.getCountryCode();
    }

    public final String getBaseUrl() {
        return provider.getBaseUrl();
    }

    // The server address answers from ServerManager, the one place it is kept.

    public final String getApiBaseUrl() {
        return ServerManager.getInstance().getApiBaseUrl();
    }

    public final String getServerUrl() {
        return ServerManager.getInstance().getBaseUrl();
    }
}
