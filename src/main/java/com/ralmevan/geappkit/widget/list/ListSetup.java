/*
 * A static helper that prepares a RecyclerView for the screens; the private constructor keeps it
 * from being instantiated.
 */
package com.ralmevan.geappkit.widget.list;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** The screens' lists: a vertical list (unless the screen set its own layout) with dividers. */
public final class ListSetup {
    private ListSetup() {
    }

    public static void setup(Context context, RecyclerView recyclerView) {
        // A screen that set its own layout manager keeps it: its paging reads that one.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
        // Each call adds another divider decoration, so setup should run once per list.
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    }
}
