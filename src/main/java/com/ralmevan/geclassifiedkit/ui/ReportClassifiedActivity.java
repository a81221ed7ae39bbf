/*
 * Reports one listing, whose id comes from the launching intent and fills the report path; the
 * form holds only the reason.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

/** Reports a listing. */
public class ReportClassifiedActivity extends ReportActivity {
    private static final String EXTRA_CLASSIFIED_ID = "co.ralmevan.assistant.classified_id";

    public static Intent newIntent(Context context, int classifiedId) {
        return new Intent(context, ReportClassifiedActivity.class).putExtra(EXTRA_CLASSIFIED_ID, classifiedId);
    }

    @Override
    String reportPath() {
        // Locale.US keeps the id in ASCII digits on any device. Id 42 gives
        // "/api/v5/classified/42/reports/", and a missing extra gives 0.
        return String.format(Locale.US, "/api/v5/classified/%d/reports/", getIntent().getIntExtra(EXTRA_CLASSIFIED_ID, 0));
    }
}
