/*
 * Loads one forum member's profile by username and fills the header views with it. onCreate shows
 * the @username from the Intent at once, then builds a GET to the community-user endpoint on the
 * current server's base URL and sends it on ApiClient's OkHttp client directly. OkHttp's answer,
 * parsed with JsonHelper or turned into an ApiError, is passed to ResultDelivery together with an
 * ApiCallback. That callback calls show with the user, or handleError with the error.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.community.model.CommunityUser;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.manager.ServerManager;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/** A forum member's public profile: avatar, nickname, username and how many topics and replies they wrote. */
public class CommunityUserActivity extends ErrorHandlingActivity {
    private static final String EXTRA_USERNAME = "co.ralmevan.assistant.community_username";

    public static Intent newIntent(Context context, String username) {
        return new Intent(context, CommunityUserActivity.class).putExtra(EXTRA_USERNAME, username);
    }

    /**
     * Only the username is carried in the Intent; the rest of the user is fetched again by
     * onCreate.
     */
    public static Intent newIntent(Context context, CommunityUser user) {
        return newIntent(context, user.username);
    }

    public static Intent createIntent(Context context, CommunityUser user) {
        return newIntent(context, user);
    }

    private ImageView avatarView;
    private TextView nameView;
    private TextView usernameView;
    private TextView statsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_user);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        avatarView = findViewById(R.id.community_user_avatar);
        nameView = findViewById(R.id.community_user_name);
        usernameView = findViewById(R.id.community_user_username);
        statsView = findViewById(R.id.community_user_stats);

        String username = getIntent().getStringExtra(EXTRA_USERNAME);
        // Shown before the request so the screen is not blank while the request is in flight.
        usernameView.setText("@" + username);
        final ApiCallback<CommunityUser> callback = new ApiCallback<CommunityUser>() {
            @Override
            public void onSuccess(CommunityUser user) {
                show(user);
            }

            @Override
            public void onFailure(ApiError error) {
                handleError(error);
            }
        };
        // Uri.encode percent-escapes the username so characters such as '/' or spaces stay inside
        // one path segment; for example "a b" becomes a%20b.
        Request request = new Request.Builder().url(ServerManager.getInstance().getBaseUrl()
                + "/api/v2/community-user/" + Uri.encode(username) + "/").build();
        ApiClient.getInstance().client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures such as no connection or a timeout get an ApiError built only
                // from the exception message.
                ResultDelivery.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once as a string because both branches need it: it is parsed as
                // a CommunityUser on a 2xx status, and passed with the code and message into
                // ApiError.fromResponse otherwise.
                String body = response.body().string();
                ResultDelivery.deliver(callback, response.isSuccessful()
                        ? JsonHelper.get().fromJson(body, CommunityUser.class)
                        : ApiError.fromResponse(response.code(), response.message(), body));
            }
        });
    }

    void show(CommunityUser user) {
        setTitle(user.profile.nickname);
        nameView.setText(user.profile.nickname);
        // Locale.US keeps the counts in ASCII digits whatever the device language; 12 topics and 3
        // replies give "12 <topics> | 3 <replies>" using the two string resources.
        statsView.setText(String.format(Locale.US, "%d %s | %d %s", user.topicCount, getString(R.string.topics),
                user.replyCount, getString(R.string.replies)));
        // A null or empty avatar URL skips Picasso and sets the placeholder directly.
        if (TextUtils.isEmpty(user.profile.avatarUrl)) {
            avatarView.setImageResource(R.drawable.avatar_placeholder);
        } else {
            Picasso.get().load(user.profile.avatarUrl).placeholder(R.drawable.avatar_placeholder).into(avatarView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
