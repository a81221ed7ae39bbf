/*
 * Base fragment that turns ApiErrors and plain messages into dialogs or toasts, following the same
 * error policy as ErrorHandlingActivity. Its message path is built in: showMessageDialog renders
 * the text as HTML to plain text in a non-cancelable dialog with an OK button. The resumed flag is
 * kept by onResume and onPause. Every dialog also needs a non-null context. showMessage uses a
 * short toast instead and is not tied to the resumed flag.
 */
package com.ralmevan.geclassifiedkit.ui.category;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.ui.AccountActivity;
import com.ralmevan.geclassifiedkit.util.ResourceHelper;

public class BaseFragment extends Fragment {
    /**
     * Set in onResume() and cleared in onPause(). Every dialog path checks it, so nothing is shown while it is
     * false.
     */
    boolean resumed;

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;
    }

    protected final void handleError(ApiError error) {
        // Only a 401 in the network-response domain reaches the login prompt. The 502 check
        // ignores the domain.
        if (error.domain.equals("com.ralmevan.geappkit.apikit.network_response") &&
                (error.statusCode == 401)) {

            // A 401 while logged out skips the login prompt and is treated like any other error.
            if (!AccountManager.getInstance().isLoggedIn()) {
                handleUpgradeOrMessage(error);
                return;
            }

            if (this.resumed) {
                Context context = this.getContext();
                // getContext returns null once the fragment is detached, so no dialog is built
                // then.
                if (null == context) {
                    return;
                }

                new AlertDialog.Builder(context)
                        .setTitle(R.string.alert_title)
                        .setMessage(R.string.login_required)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The context is read again at click time rather than reusing the
                                // one captured above.
                                Intent intent = AccountActivity.newIntent(getContext());
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        } else if (error.statusCode == 502) {
            // The localized server-unavailable text replaces whatever message the server sent.
            showMessageDialog(ResourceHelper.getString(R.string.server_unavailable));
        } else {
            handleUpgradeOrMessage(error);
        }
    }

    private void handleUpgradeOrMessage(ApiError error) {
        String detail = error.getDetail();
        // Example: a detail of "Upgrade" leads to the upgrade dialog. A null, empty or other
        // detail shows the error's message.
        if (TextUtils.isEmpty(detail) || !detail.equalsIgnoreCase("upgrade")) {
            showMessageDialog(error.getMessage());
        } else {
            if (this.resumed) {
                Context context = this.getContext();
                if (null == context) {
                    return;
                }

                new AlertDialog.Builder(context)
                        .setTitle(R.string.alert_title)
                        .setMessage(error.getMessage())
                        .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The upgrade address comes from a string resource and is opened
                                // by any app that handles ACTION_VIEW.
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

    protected final void showMessageDialog(String message) {
        String title = ResourceHelper.getString(R.string.alert_title);
        this.showHtmlDialog(title, message);
    }

    private void showHtmlDialog(String title, String html) {
        if (!this.resumed) {
            return;
        }

        Context context = this.getContext();
        if (null == context) {
            return;
        }

        String message;
        // On Android N and later, legacy mode is chosen to match the old one-argument parse used
        // below. toString drops styling, so "<b>Sold</b> out" becomes "Sold out".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            message = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            message = Html.fromHtml(html).toString();
        }
        // Text that is empty after parsing, such as markup alone, shows no dialog.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {

                    }
                })
                .setCancelable(false)
                .show();
    }

    protected final void showMessage(String message) {
        Context context = this.getContext();
        if (context != null) {
            // Unlike the dialogs, the toast needs only a context, not the resumed state.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
