/*
 * Turns an ApiError from a request into a reaction on screen inside an activity. handleError picks
 * one of three paths. A 401 network response for a logged-in account offers a login dialog that
 * opens AccountActivity. A 502 passes a server-unavailable string on. Anything else, including a
 * 401 while logged out, goes to handleUpgradeOrMessage, which shows an upgrade dialog when the
 * detail says so and otherwise passes the error's message on. Dialogs are only built while the
 * resumed flag is set.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.util.ResourceHelper;

public class ErrorHandlingActivity extends com.ralmevan.geappkit.ui.BaseActivity {
    /**
     * The 401 path needs both the network-response domain and the status. The 502 check ignores
     * the domain.
     */
    protected final void handleError(ApiError error) {
        if (error.domain.equals("com.ralmevan.geappkit.apikit.network_response") &&
                (error.statusCode == 401)) {

            // A 401 while no account is logged in skips the login prompt and is treated like any
            // other error.
            if (!AccountManager.getInstance().isLoggedIn()) {
                handleUpgradeOrMessage(error);
                return;
            }

            // When the activity is not resumed, a logged-in 401 produces nothing at all, not even
            // a message.
            if (this.resumed) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.alert_title)
                        .setMessage(R.string.login_required)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = AccountActivity.newIntent(ErrorHandlingActivity.this);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            // Does nothing on purpose; the dialog closes on its own when a button
                            // is clicked.
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        } else if (error.statusCode == 502) {
            // Goes to the String overload of handleError with the localized text, not the server's
            // message.
            handleError(ResourceHelper.getString(R.string.server_unavailable));
        } else {
            handleUpgradeOrMessage(error);
        }
    }

    private void handleUpgradeOrMessage(ApiError error) {
        String detail = error.getDetail();
        // Example: a detail of "Upgrade" or "UPGRADE" leads to the upgrade dialog. A null, empty
        // or any other detail passes the plain message on.
        if (TextUtils.isEmpty(detail) || !detail.equalsIgnoreCase("upgrade")) {
            handleError(error.getMessage());
        } else {
            if (this.resumed) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.alert_title)
                        .setMessage(error.getMessage())
                        .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The upgrade address comes from a string resource and is opened
                                // by whatever app handles ACTION_VIEW.
                                Uri.Builder builder = Uri.parse(getString(R.string.upgrade_url)).buildUpon();
                                Uri uri = builder.build();
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }
        }
    }
}
