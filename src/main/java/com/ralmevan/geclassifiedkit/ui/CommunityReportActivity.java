/*
 * Supplies ReportActivity with the forum report endpoint and the form fields for a topic or reply
 * report. The ids come from the Intent built by newIntent and are sent as decimal strings.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;

import okhttp3.FormBody;

/** Reports a forum topic or, when topicId is 0, a reply: the user writes the reason and sends it. */
public class CommunityReportActivity extends ReportActivity {
    private static final String EXTRA_TOPIC_ID = "co.ralmevan.assistant.topic_id";
    private static final String EXTRA_REPLY_ID = "co.ralmevan.assistant.reply_id";

    public static Intent newIntent(Context context, int topicId, int replyId) {
        return new Intent(context, CommunityReportActivity.class)
                .putExtra(EXTRA_TOPIC_ID, topicId).putExtra(EXTRA_REPLY_ID, replyId);
    }

    @Override
    String reportPath() {
        return "/api/v2/community-reports/";
    }

    @Override
    FormBody.Builder reportForm() {
        // A missing extra reads as 0, so newIntent(context, 5, 0) sends topic_id=5 and reply_id=0.
        return new FormBody.Builder()
                .add("topic_id", Integer.toString(getIntent().getIntExtra(EXTRA_TOPIC_ID, 0)))
                .add("reply_id", Integer.toString(getIntent().getIntExtra(EXTRA_REPLY_ID, 0)));
    }
}
