/*
 * Click handler for the clear-history row: it builds a confirmation dialog in the given activity
 * and shows it. The yes button goes to ConfirmClearListener, which wipes the history, and the no
 * button goes to CancelClearListener, which does nothing.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import co.ralmevan.myassistant.R;

public final class ClearHistoryClickListener implements View.OnClickListener {

    /**
     * The activity is used only as the dialog's context.
     */
    private final SearchTopicActivity activity;

    public ClearHistoryClickListener(final SearchTopicActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.search_history);
        builder.setMessage(R.string.search_confirm_clear_history);
        builder.setPositiveButton(R.string.yes, new ConfirmClearListener());
        builder.setNegativeButton(R.string.no, new CancelClearListener());
        builder.show();
    }
}
