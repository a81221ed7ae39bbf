/*
 * Negative-button listener for the delete-all-chats dialog; it keeps its fragment but does nothing
 * when clicked.
 */
package com.ralmevan.geclassifiedkit.ui.category;

import android.content.DialogInterface;

final class CancelClickListener
        implements DialogInterface.OnClickListener {
    final ChatListFragment fragment;

    CancelClickListener(ChatListFragment owner) {
        fragment = owner;
    }

    public final void onClick(DialogInterface dialog, int id) {}
}
