package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.EmptyResultCallback;
import com.ralmevan.geclassifiedkit.manager.ServerManager;

import okhttp3.FormBody;
import okhttp3.Request;

/** Reports a forum topic or, when topicId is 0, a reply: the user writes the reason and sends it. */
public class CommunityReportActivity extends ErrorHandlingActivity {
    private static final String EXTRA_TOPIC_ID = "co.ralmevan.assistant.topic_id";
    private static final String EXTRA_REPLY_ID = "co.ralmevan.assistant.reply_id";

    public static Intent newIntent(Context context, int topicId, int replyId) {
        return new Intent(context, CommunityReportActivity.class)
                .putExtra(EXTRA_TOPIC_ID, topicId).putExtra(EXTRA_REPLY_ID, replyId);
    }

    private EditText reasonInput;
    private boolean sending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_report);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        reasonInput = findViewById(R.id.community_report_reason);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_community_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_send_report) {
            String reason = reasonInput.getText().toString().trim();
            if (TextUtils.isEmpty(reason)) {
                showMessage(getString(R.string.report_reason_empty));
            } else if (!sending) {
                send(reason);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void send(String reason) {
        sending = true;
        hideKeyboard();
        FormBody body = new FormBody.Builder()
                .add("topic_id", Integer.toString(getIntent().getIntExtra(EXTRA_TOPIC_ID, 0)))
                .add("reply_id", Integer.toString(getIntent().getIntExtra(EXTRA_REPLY_ID, 0)))
                .add("reason", reason)
                .build();
        Request request = new Request.Builder()
                .url(ServerManager.getInstance().getBaseUrl() + "/api/v2/community-reports/")
                .post(body)
                .build();
        ApiClient apiClient = ApiClient.getInstance();
        apiClient.client.newCall(request).enqueue(new EmptyResultCallback(apiClient, new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                showMessage(getString(R.string.report_sent));
                finish();
            }

            @Override
            public void onFailure(ApiError error) {
                sending = false;
                handleError(error);
            }
        }));
    }
}
