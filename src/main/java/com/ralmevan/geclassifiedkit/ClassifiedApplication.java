/*
 * Runs once per process, before any screen. onCreate fills the shared AppInfo, sets the country
 * provider, makes sure a device id is stored, hands the account's token to ApiClient, and wires
 * the chat singletons to the app's providers. The order matters: the chat providers are assigned
 * before registerCenters runs and before startChat is called for a logged-in account.
 */
package com.ralmevan.geclassifiedkit;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geappkit.webchatkit.manager.ChatClient;
import com.ralmevan.geappkit.webchatkit.manager.ChatConfig;
import com.ralmevan.geappkit.webchatkit.manager.ChatResources;
import com.ralmevan.geappkit.webchatkit.socket.ChatSocketManager;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.manager.AppCountryProvider;
import com.ralmevan.geclassifiedkit.manager.CountryManager;
import com.ralmevan.geclassifiedkit.manager.NetworkProvider;
import com.ralmevan.geclassifiedkit.manager.ResourceProvider;
import com.ralmevan.geclassifiedkit.manager.DeviceManager;

import java.util.UUID;

/**
 * Start-up: fills AppInfo, sets the market, loads the account and builds the API client around its
 * token, joins the chat kit to the app and, when an account is logged in, starts its chat.
 */
public class ClassifiedApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        AppInfo info = AppInfo.getInstance();
        info.application = this;
        info.context = getApplicationContext();
        info.appName = getString(R.string.app_name);
        try {
            // On NameNotFoundException the version becomes an empty string rather than null, so
            // readers of versionName need no null check.
            info.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            info.versionName = "";
        }

        CountryManager.getInstance().provider = new AppCountryProvider();
        // The device id that sign-up sends (DeviceManager.deviceId): made once, on the first start.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A contains check, not a null check, guards the write, so the id is generated once and
        // kept across launches. apply writes asynchronously but updates the in-memory preferences
        // at once, so the read below already sees the new id.
        if (!preferences.contains("co.ralmevan.assistant.device_id")) {
            preferences.edit().putString("co.ralmevan.assistant.device_id", UUID.randomUUID().toString()).apply();
        }
        DeviceManager.getInstance().deviceId = preferences.getString("co.ralmevan.assistant.device_id", null);
        AccountManager accountManager = AccountManager.getInstance();
        ApiClient.getInstance().setToken(accountManager.token);

        // The chat kit's providers, before the first ChatSocketManager.getInstance().
        ChatClient.getInstance().api = NetworkProvider.getInstance();
        ChatConfig.getInstance().provider = accountManager;
        ChatResources.getInstance().provider = ResourceProvider.getInstance();
        ChatSocketManager.registerCenters();
        if (accountManager.isLoggedIn()) {
            accountManager.startChat();
        }
    }
}
