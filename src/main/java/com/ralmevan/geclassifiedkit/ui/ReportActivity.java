/*
 * A base screen for sending a report, where a subclass supplies the path and any extra form
 * fields. The user types a reason and taps send in the menu. The reason is trimmed, and an empty
 * one shows a message instead of sending. A form with the reason is POSTed to the server's base
 * URL plus the path through the shared HTTP client. EmptyResultCallback wraps an ApiCallback,
 * whose success closes the screen and whose failure shows the error.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.EmptyResultCallback;
import com.ralmevan.geclassifiedkit.manager.ServerManager;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Reports a listing, a user or a forum post: the user writes the reason and sends it, with the subclass's
 * fields, to the subclass's report path.
 */
abstract class ReportActivity extends ErrorHandlingActivity {
    private EditText reasonInput;
    /**
     * Set by send and cleared only on failure, so taps on send are ignored while a request is in
     * flight.
     */
    private boolean sending;

    /** The path the report is posted to, e.g. "/api/v2/user/7/reports/". */
    abstract String reportPath();

    /** The form the reason is added to; a subclass adds the fields its report path needs. */
    FormBody.Builder reportForm() {
        return new FormBody.Builder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_report);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
                // Because the text was trimmed first, a reason of only spaces counts as empty.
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
        Request request = new Request.Builder()
                .url(ServerManager.getInstance().getBaseUrl() + reportPath())
                .post(reportForm().add("reason", reason).build())
                .build();
        ApiClient apiClient = ApiClient.getInstance();
        apiClient.client.newCall(request).enqueue(new EmptyResultCallback(apiClient, new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                showMessage(getString(R.string.report_sent));
                // sending stays true here, so no second request can start before the screen
                // closes.
                finish();
            }

            @Override
            public void onFailure(ApiError error) {
                // Cleared so the user can send again after seeing the error.
                sending = false;
                handleError(error);
            }
        }));
    }
}
