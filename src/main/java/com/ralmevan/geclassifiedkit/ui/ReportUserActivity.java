/*
 * Reports one user, whose id comes from the launching intent and fills the report path; the form
 * holds only the reason.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

/** Reports a user. */
public class ReportUserActivity extends ReportActivity {
    private static final String EXTRA_USER_ID = "co.ralmevan.assistant.user_id";

    public static Intent createIntent(Context context, int userId) {
        return new Intent(context, ReportUserActivity.class).putExtra(EXTRA_USER_ID, userId);
    }

    @Override
    String reportPath() {
        // Locale.US keeps the id in ASCII digits whatever the device locale, and a missing extra
        // yields id 0.
        return String.format(Locale.US, "/api/v2/user/%d/reports/", getIntent().getIntExtra(EXTRA_USER_ID, 0));
    }
}
