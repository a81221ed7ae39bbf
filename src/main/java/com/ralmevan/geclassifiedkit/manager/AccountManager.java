/*
 * Holds the signed-in account, its API token and the chosen city in one shared instance. It
 * restores them from default shared preferences when first built and writes them back on each
 * change. login stores the account and token, saves the account's city, starts chat and broadcasts
 * a change. logout puts in a fresh account, removes the stored account and token, stops chat and
 * broadcasts. updateAccount and resetUnreadCount also re-save and broadcast, and the chat kit
 * reads the user's id, name, avatar and tokens from here.
 */
package com.ralmevan.geclassifiedkit.manager;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.socket.WebSocketConnection;
import com.ralmevan.geappkit.webchatkit.cache.ChatCache;
import com.ralmevan.geappkit.webchatkit.center.AuthCenter;
import com.ralmevan.geappkit.webchatkit.database.ChatDatabase;
import com.ralmevan.geappkit.webchatkit.image.ImageUploader;
import com.ralmevan.geappkit.webchatkit.manager.ChatConfig.ConfigProvider;
import com.ralmevan.geappkit.webchatkit.socket.ChatSocketManager;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.model.City;
import com.google.gson.Gson;

public final class AccountManager implements ConfigProvider {

    /**
     * Guards lazy creation in getInstance so that concurrent first calls build only one instance;
     * the public fields below are not guarded by it.
     */
    private static final Object lock = new Object();
    private static AccountManager instance = null;
    public static AccountManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new AccountManager();
            }
            return instance;
        }
    }

    /**
     * The constructor and logout put a fresh Account here rather than null, so the getters read it
     * without a null check.
     */
    public Account account;
    public String token;
    public City city;

    private AccountManager() {
        AppInfo info = AppInfo.getInstance();

        String accountJson = PreferenceManager.getDefaultSharedPreferences(info.application)
                .getString("co.ralmevan.assistant.account", null);
        // The token is read only when the stored account parses to a non-null object; otherwise
        // token stays null and a fresh Account is used.
        if (accountJson != null) {
            account = new Gson().fromJson(accountJson, Account.class);

            if (account != null) {
                token = PreferenceManager.getDefaultSharedPreferences(info.application)
                        .getString("co.ralmevan.assistant.token", null);

            } else {
                account = new Account();
            }

        } else {
            account = new Account();
        }

        // The city is restored independently of the account and stays null when nothing is stored
        // under its key.
        String cityJson = PreferenceManager.getDefaultSharedPreferences(info.application)
                .getString("co.ralmevan.assistant.city", null);
        if (cityJson != null) {
            city = new Gson().fromJson(cityJson, City.class);
        }
    }

    // Chat Config Provider
    @Override
    public final int getUserId() {
        return account.id;
    }

    @Override
    public final String getUserName() {
        return account.username;
    }

    @Override
    public final String getUserAvatar() {
        return account.profile != null ? account.profile.avatarUrl : null;
    }

    public final String getUserToken() {
        if (account.details != null) {
            return account.details.token;
        } else {
            return null;
        }
    }

    @Override
    public final String getAuthToken() {
        return token;
    }

    // Account login/logout
    public final boolean isLoggedIn() {
        return account.id != 0;
    }

    /**
     * The account and token are saved before setCity runs, so account.details must be non-null, or
     * the setCity argument throws after the preferences are already written.
     */
    public final void login(Account account, String token) {
        this.account = account;
        this.token = token;
        String accountJson = new Gson().toJson(this.account, Account.class);

        AppInfo info = AppInfo.getInstance();
        PreferenceManager.getDefaultSharedPreferences(info.application).edit()
                .putString("co.ralmevan.assistant.account", accountJson)
                .putString("co.ralmevan.assistant.token", this.token)
                .apply();

        // Persist city
        setCity(this.account.details.city);

        // Chat starts only after the token field is set, because startChat passes that token to
        // the image uploader and the auth login.
        startChat();

        // Post account updated notification
        Intent intent = new Intent("kAccountManagerChangedNotification");
        BroadcastRegistry.getInstance().sendBroadcast(intent);
    }

    /**
     * The logged-in user's chat: opens its database and connects to the server setting's
     * ws://.../chat/ with the API token. Called at start (ClassifiedApplication) and by login.
     */
    public final void startChat() {
        ChatCache.openForUser(getUserId());
        ImageUploader.getInstance().setToken(token);
        // Only a leading http is replaced, so a base URL starting with https becomes wss and one
        // starting with http becomes ws; /chat/ is then appended.
        ChatSocketManager.getInstance().url =
                ServerManager.getInstance().getBaseUrl().replaceFirst("^http", "ws") + "/chat/";
        AuthCenter.getInstance().login(token);
    }

    /**
     * Logout's end of the chat: the connection closes and the chat data of the user goes.
     */
    private void stopChat() {
        WebSocketConnection connection = ChatSocketManager.getInstance().connection;
        // Disconnect runs only when a socket exists, and chat data is cleared only while the chat
        // database is open.
        if (connection.hasSocket()) {
            connection.disconnect();
        }
        if (ChatDatabase.getInstance().db != null && ChatDatabase.getInstance().db.isOpen()) {
            ChatCache.clearAll();
        }
    }

    public final void logout() {
        // The city field and its stored entry are left in place.
        this.account = new Account();

        AppInfo info = AppInfo.getInstance();
        PreferenceManager.getDefaultSharedPreferences(info.application).edit()
                .remove("co.ralmevan.assistant.account")
                .remove("co.ralmevan.assistant.token")
                .apply();

        stopChat();

        // Post account updated notification
        Intent intent = new Intent("kAccountManagerChangedNotification");
        BroadcastRegistry.getInstance().sendBroadcast(intent);
    }

    // Update account
    public final void updateAccount(Account account) {
        this.account = account;
        // Only the account entry is saved, and the token stays as it was; details must be non-null
        // for the setCity call that follows.
        saveAccount();

        // Persist city
        setCity(this.account.details.city);

        // Post account updated notification
        Intent intent = new Intent("kAccountManagerChangedNotification");
        BroadcastRegistry.getInstance().sendBroadcast(intent);
    }

    public final void resetUnreadCount() {
        this.account.unreadCount = 0;
        saveAccount();

        // Post account updated notification
        Intent intent = new Intent("kAccountManagerChangedNotification");
        BroadcastRegistry.getInstance().sendBroadcast(intent);
    }

    // Location Id
    public final int getLocationId() {
        // Example: in MY or AU, a signed-in user whose account city has id 7 gets 7, and a
        // signed-out user with a stored city gets that city's id. With neither, the result is 0,
        // and every other country code returns 1.
        if (CountryManager.getInstance().isMalaysiaOrAustralia()) { // Malaysia Or Australia
            if (isLoggedIn()) {
                return account.details.city.id;
            } else if (city != null) {
                return city.id;
            } else {
                return 0;
            }
        } else {
            return 1;
        }
    }

    public final void setCity(City city) {
        this.city = city;
        // Gson serializes a null city as the JSON text null, which reads back as a null city the
        // next time the instance is built.
        String cityJson = new Gson().toJson(this.city, City.class);

        AppInfo info = AppInfo.getInstance();
        PreferenceManager.getDefaultSharedPreferences(info.application).edit()
                .putString("co.ralmevan.assistant.city", cityJson)
                .apply();
    }

    // Save account to cache
    public final void saveAccount() {
        // Writes only the account entry, leaving the stored token and city untouched; apply
        // finishes the disk write in the background.
        String accountJson = new Gson().toJson(account, Account.class);

        AppInfo info = AppInfo.getInstance();
        PreferenceManager.getDefaultSharedPreferences(info.application).edit()
                .putString("co.ralmevan.assistant.account", accountJson)
                .apply();
    }
}
