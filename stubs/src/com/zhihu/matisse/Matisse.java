// Stand-in for Matisse, the image picker library (not served by the registry); written from the app's calls, not
// from the library. from() starts the choice of what the next picker shows (a SelectionCreator); the picker screen,
// the app's AppMatisseActivity, lists the device's images of those types and returns the picked content URIs in its
// result (result()), where obtainResult reads them.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class Matisse {
    /** The result extra: the picked images' content URIs. */
    public static final String EXTRA_RESULT_SELECTION = "com.zhihu.matisse.extra_result_selection";

    private static SelectionCreator selection = new SelectionCreator();

    private Matisse() {
    }

    /** Starts the choice for the picker the activity opens next. */
    public static SelectionCreator from(Activity activity) {
        // This returns the SelectionCreator itself, where Matisse's from() returns a Matisse whose
        // choose() makes one.
        selection = new SelectionCreator();
        return selection;
    }

    /** What the last from() chose: read by the picker screen. */
    public static SelectionCreator selection() {
        return selection;
    }

    /** The picker's result data holding the picked URIs. */
    public static Intent result(List<Uri> picked) {
        return new Intent().putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, new ArrayList<>(picked));
    }

    /** The picked content URIs in a picker's result data, in the order they were picked. */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> picked = data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
        // A missing extra gives an empty list here, where Matisse gives null.
        return picked != null ? picked : new ArrayList<>();
    }
}
