/*
 * Lets the user write a reply to a community topic and post it to the server. The topic is passed
 * in as JSON, and so is an optional user to mention. onCreate decodes them, prefills a mention of
 * that user, and keeps mentions highlighted while a text watcher copies the text into replyBody.
 * Tapping done checks account verification, then that the reply is not empty, then that no post is
 * running, and then sends a multipart form to the topic's replies endpoint. PostResultCallback
 * either returns the new reply with RESULT_OK and finishes, or restores the input and passes the
 * error to handleError. The progress bar's visibility is also what marks a post as running.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.community.model.CommunityUser;
import com.ralmevan.geappkit.community.model.Reply;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.ReplyRequestCallback;
import com.ralmevan.geclassifiedkit.manager.AccountManager;
import com.ralmevan.geclassifiedkit.manager.CountryManager;
import com.google.gson.Gson;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MultipartBody;
import okhttp3.Request;

public class PublishReplyActivity extends ErrorHandlingActivity {
  /**
   * Serializes the topic with Gson under the key that onCreate reads back, so the two key strings
   * must stay identical.
   */
  public static Intent createIntent(
      Context context, Topic topic) {
    Intent intent = new Intent(context, PublishReplyActivity.class);
    intent.putExtra(
        "co.ralmevan.assistant.simple_topic", new Gson().toJson(topic, Topic.class));
    return intent;
  }

  /**
   * Also serializes a user, which makes onCreate prefill the input with a mention of that user's
   * username.
   */
  public static Intent createIntent(
      Context context, Topic topic, CommunityUser user) {
    Intent intent = new Intent(context, PublishReplyActivity.class);
    intent.putExtra(
        "co.ralmevan.assistant.simple_topic", new Gson().toJson(topic, Topic.class));
    intent.putExtra(
        "co.ralmevan.assistant.community_user", new Gson().toJson(user, CommunityUser.class));
    return intent;
  }

  /** The name TopicActivity and CommunityNotificationActivity start this screen by. */
  public static Intent newIntent(Context context, Topic topic) {
    return createIntent(context, topic);
  }

  public static Intent newIntent(Context context, Topic topic, CommunityUser user) {
    return createIntent(context, topic, user);
  }

  /**
   * Shown by setLoading while a post runs; the send handler reads its visibility to refuse a
   * second post.
   */
  private ProgressBar progressBar;
  private EditText replyInput;
  /**
   * Holds the field's Editable; setText is not called after this is taken, so typing edits this
   * same object and spans set on it appear in the field.
   */
  private Spannable replySpannable;
  /**
   * Set only by the watcher's afterTextChanged, so it stays null until the user edits the text;
   * the empty check on send reads this rather than the field.
   */
  private String replyBody;
  private Topic topic;
  private CommunityUser communityUser;

  /**
   * Static entry point that lets PostResultCallback reset the loading state on its host.
   */
  static void endLoading(PublishReplyActivity activity) {
    activity.setLoading(false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_publish_reply);

    String topicJson = getIntent().getStringExtra("co.ralmevan.assistant.simple_topic");
    if (topicJson != null) {
      topic = new Gson()
          .fromJson(topicJson, Topic.class);
    }

    String communityUserJson = getIntent().getStringExtra("co.ralmevan.assistant.community_user");
    if (communityUserJson != null) {
      communityUser = new Gson()
          .fromJson(communityUserJson, CommunityUser.class);
    }

    progressBar = (ProgressBar) findViewById(R.id.publish_reply_progress_bar);

    replyInput = (EditText) findViewById(R.id.publish_reply_input);

    // The trailing space lets the mention pattern, which needs whitespace after the name, match at
    // once: for username amy the text becomes "@amy " and positions 0 to 5 are colored.
    if (communityUser != null) {
      replyInput.setText(String.format(Locale.US, "@%s ", communityUser.username));
    }

    replySpannable = replyInput.getText();
    if (!TextUtils.isEmpty(replySpannable.toString())) {
      // Highlight mentions.
      highlightMentions();
    }

    // The watcher is added after the prefill, so the prefill neither triggers it nor sets
    // replyBody.
    replyInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No-op.
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Recomputes every highlight on each change, so edits that break or create a mention are
        // reflected at once.
        highlightMentions();
      }

      @Override
      public void afterTextChanged(Editable s) {
        replyBody = s.toString();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_publish_reply, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Order on send is the verification check, then the empty check, then, unless a post is already
    // running, hide the input and post.
    if (id == R.id.action_done) {
      // Any one of email, phone or social verification is enough; the dialog appears only when all
      // three are false, and nothing is sent.
      if (!AccountManager.getInstance().account.isEmailVerified() &&
          !AccountManager.getInstance().account.isPhoneVerified() &&
          !AccountManager.getInstance().account.isSocialVerified()) {
        // Ask for verification before the reply can be sent.
        new AlertDialog.Builder(PublishReplyActivity.this)
            .setTitle(R.string.sign_in_title)
            .setMessage(R.string.reply_warning_sign_in_prompt)
            .setPositiveButton(R.string.sign_in, new VerificationSignInListener(this))
            .setNegativeButton(R.string.cancel, new VerificationCancelListener(this))
            .show();
        return true;
      }

      // TextUtils.isEmpty treats the initial null the same as an empty string.
      if (TextUtils.isEmpty(replyBody)) {
        showMessage(getString(R.string.reply_empty));
        return true;
      }

      // The progress bar shows while a post runs, so a second tap sends nothing more.
      if (progressBar.getVisibility() == View.VISIBLE) {
        return true;
      }

      hideKeyboard();
      // Making the progress bar visible before the request is queued is what makes the
      // running-post guard above work for the next tap.
      setLoading(true);
      ApiClient apiClient = ApiClient.getInstance();
      PostResultCallback callback = new PostResultCallback(this);
      MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
      bodyBuilder.addFormDataPart("content", replyBody);
      // For topic id 42 the URL is the country's API base followed by "/api/v2/topic/42/replies/";
      // Locale.US keeps the digits ASCII.
      Request request = new Request.Builder()
          .url(CountryManager.getInstance().getApiBaseUrl()
              + String.format(Locale.US, "/api/v2/topic/%d/replies/", Integer.valueOf(topic.id)))
          .method("POST", bodyBuilder.build()).build();
      // The call runs asynchronously; the result reaches this screen only through
      // PostResultCallback.
      apiClient.client.newCall(request)
          .enqueue(new ReplyRequestCallback(apiClient, callback));
      return true;
    } else if (id == R.id.action_cancel) {
      // Finishes without calling setResult, so the caller gets the default canceled result.
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Because super is not called, the cancel and done menu items are the only ways to leave.
   */
  @Override
  public void onBackPressed() {
    // Back press is ignored on this screen.
  }

  private void highlightMentions() {
    for (ForegroundColorSpan span : replySpannable.getSpans(0, replySpannable.length(), ForegroundColorSpan.class)) {
      replySpannable.removeSpan(span);
    }

    Pattern mentionPattern = Pattern.compile("@(\\S+)\\s");
    Matcher mentionMatcher = mentionPattern.matcher(replySpannable.toString());
    while (mentionMatcher.find()) {
      int start = mentionMatcher.start();
      int end = mentionMatcher.end();
      // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the span; the next change
      // recomputes all spans anyway.
      replySpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_highlight))
          , start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  /**
   * Visibility is set immediately and again when the alpha animation ends, so the state is correct
   * at once and still after the fade.
   */
  private void setLoading(final boolean loading) {
    // Get the short animation time from system resources.
    int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

    replyInput.setVisibility(loading ? View.GONE : View.VISIBLE);
    replyInput.animate().setDuration(shortAnimTime).alpha(
        loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        replyInput.setVisibility(loading ? View.GONE : View.VISIBLE);
      }
    });

    progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    progressBar.animate().setDuration(shortAnimTime).alpha(
        loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
      }
    });
  }

  /**
   * Does nothing on click; the dialog closes and the reply stays unsent.
   */
  final class VerificationCancelListener implements DialogInterface.OnClickListener
  {
    final PublishReplyActivity host;

    VerificationCancelListener(PublishReplyActivity activity)
    {
      host = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
  }

  /**
   * Opens EmailVerifyActivity without finishing this screen, so the user can come back and tap
   * done again.
   */
  final class VerificationSignInListener implements DialogInterface.OnClickListener
  {
    final PublishReplyActivity host;

    VerificationSignInListener(PublishReplyActivity activity)
    {
      host = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
      Intent intent = EmailVerifyActivity.createIntent(host);
      host.startActivity(intent);
    }
  }

  final class PostResultCallback implements ApiCallback
  {
    final PublishReplyActivity host;

    PostResultCallback(PublishReplyActivity activity)
    {
      host = activity;
    }

    /**
     * Returns the reply as JSON under the reply key with RESULT_OK, then closes. Loading
     * is not reset because the screen ends.
     */
    @Override
    public final void onSuccess(Object object)
    {
      // The result object is cast to Reply and serialized under the reply key for the caller.
      Reply reply = (Reply)object;
      Intent intent = new Intent();
      intent.putExtra("co.ralmevan.assistant.reply", new Gson().toJson(reply, Reply.class));
      host.setResult(RESULT_OK, intent);
      host.finish();
    }

    @Override
    public final void onFailure(ApiError error)
    {
      // Restores the input before the error is shown, so the user can edit the text and retry.
      PublishReplyActivity.endLoading(host);
      host.handleError(error);
    }
  }
}
