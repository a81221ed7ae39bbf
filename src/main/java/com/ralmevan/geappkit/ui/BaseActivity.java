/*
 * Tracks whether the screen is between onResume and onPause and uses that to gate alert dialogs.
 * handleError and showErrorMessage both end in the same titled alert with one OK button;
 * showMessage shows a short toast instead and is not gated.
 */
package com.ralmevan.geappkit.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralmevan.geappkit.R;

/** The base of every screen: knows whether it is resumed, shows messages and alerts. */
public class BaseActivity extends AppCompatActivity {
    /** Dialogs are shown only while the screen is resumed. */
    protected boolean resumed;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    protected void handleError(String message) {
        showAlert(message);
    }

    protected void showErrorMessage(String message) {
        showAlert(message);
    }

    protected void showAlert(String message) {
        // A call while paused, or with a null or empty message, is dropped, not queued.
        if (!resumed || message == null || message.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void hideKeyboard() {
        // The keyboard is closed through the focused view's window; with no focused view nothing
        // happens.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
