/*
 * Negative-button handler that does nothing, so the dialog just closes and nothing changes.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.DialogInterface;

public final class CancelClearListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

    }
}
