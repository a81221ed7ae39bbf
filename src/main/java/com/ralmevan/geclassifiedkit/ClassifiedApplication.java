package com.ralmevan.geclassifiedkit;

import android.app.Application;
import android.content.pm.PackageManager;

import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.manager.AppCountryProvider;
import com.ralmevan.geclassifiedkit.manager.CountryManager;

/** Start-up: fills AppInfo, sets the market, loads the account and builds the API client around its token. */
public class ClassifiedApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        AppInfo info = AppInfo.getInstance();
        info.application = this;
        info.context = getApplicationContext();
        info.appName = getString(R.string.app_name);
        try {
            info.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            info.versionName = "";
        }

        CountryManager.getInstance().provider = new AppCountryProvider();
        AccountManager accountManager = AccountManager.getInstance();
        ApiClient.getInstance().setToken(accountManager.token);
    }
}
