/*
 * Lets the user rate and review another user, either creating a new review or editing the one they
 * already wrote. onCreate reads the user id and avatar URL, loads the avatar, hides the form
 * behind a progress bar and fetches the current user's own review of that user. OwnReviewCallback
 * fills the form and stores that review in existingReview. On done, after the rating and content
 * checks, existingReview decides between the create endpoint and the update endpoint, which
 * carries the review id. Both result callbacks show a toast and finish on success, or restore the
 * form and pass the error to handleError.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.ReviewCreateCallback;
import com.ralmevan.geclassifiedkit.api.ReviewLoadCallback;
import com.ralmevan.geclassifiedkit.api.ReviewUpdateCallback;
import com.ralmevan.geclassifiedkit.manager.CountryManager;
import com.ralmevan.geclassifiedkit.model.UserReview;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.Request;

public class PublishReviewActivity extends ErrorHandlingActivity {
  /**
   * Both extras are read back in onCreate; a missing user id becomes 0 there.
   */
  public static Intent createIntent(
      Context context, int userId, String avatarUrl) {
    Intent intent = new Intent(context, PublishReviewActivity.class);
    intent.putExtra("co.golisting.listing.user_id", userId);
    intent.putExtra("co.golisting.listing.user_avatar_url", avatarUrl);
    return intent;
  }

  private int userId = 0;
  private String avatarUrl;
  /**
   * Package-private so OwnReviewCallback can set it; null means no review of this user by the
   * current user is known, and done then creates one.
   */
  UserReview existingReview;

  private ProgressBar progressBar;
  private ViewGroup contentContainer;
  private ImageView avatarView;
  /**
   * The rating bar and review input are package-private so OwnReviewCallback can fill them from
   * the loaded review.
   */
  RatingBar ratingBar;
  EditText reviewInput;

  static void endLoading(PublishReviewActivity activity) {
    activity.setLoading(false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_publish_review);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
      // screen.
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    userId = getIntent().getIntExtra("co.golisting.listing.user_id", 0);
    avatarUrl = getIntent().getStringExtra("co.golisting.listing.user_avatar_url");

    progressBar = (ProgressBar) findViewById(R.id.publish_review_progress_bar);
    contentContainer = (ViewGroup) findViewById(R.id.publish_review_content);
    avatarView = (ImageView) findViewById(R.id.publish_review_avatar);
    ratingBar = (RatingBar) findViewById(R.id.publish_review_rating_bar);
    reviewInput = (EditText) findViewById(R.id.publish_review_input);

    // Picasso shows the default avatar while loading and on failure; tag(this) groups the request
    // under this activity so it can be paused or cancelled by that tag. With no URL, the default
    // avatar is set directly.
    if (!TextUtils.isEmpty(avatarUrl)) {
      RequestCreator requestCreator = Picasso.get()
          .load(avatarUrl)
          .placeholder(R.drawable.ic_default_avatar)
          .error(R.drawable.ic_default_avatar);
      requestCreator.noFade();
      requestCreator
          .tag(this)
          .into(avatarView, null);
    } else {
      avatarView.setImageResource(R.drawable.ic_default_avatar);
    }

    // Caps the review at 1024 characters.
    reviewInput.setFilters(new InputFilter[]{
        new InputFilter.LengthFilter(1024)
    });

    // The form stays hidden until OwnReviewCallback ends loading, on success or failure. For user
    // 7 this GET goes to "/api/v2/user/7/review-by-me/".
    setLoading(true);
    ApiClient apiClient = ApiClient.getInstance();
    OwnReviewCallback callback = new OwnReviewCallback(this);
    Request request = new Request.Builder()
        .url(CountryManager.getInstance().getApiBaseUrl()
            + String.format(Locale.US, "/api/v2/user/%d/review-by-me/", Integer.valueOf(userId)))
        .build();
    apiClient.client.newCall(request)
        .enqueue(new ReviewLoadCallback(apiClient, callback));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_publish_review, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == android.R.id.home) {
      finish();
      return true;
    } else if (id == R.id.action_done) {
      // Runs before validation, so the keyboard closes even when a check fails.
      hideKeyboard();

      float rating = ratingBar.getRating();
      String content = reviewInput.getText().toString();

      // An untouched rating bar reports 0, which is rejected here.
      if (rating <= 0.0) {
        showMessage(getString(R.string.review_missing_rating));
        return true;
      }

      if (TextUtils.isEmpty(content)) {
        showMessage(getString(R.string.review_missing_content));
        return true;
      }

      // Hides the form while the create or update request runs; the callbacks end loading in both
      // outcomes.
      setLoading(true);

      if (existingReview == null) {
        ApiClient apiClient = ApiClient.getInstance();
        CreateResultCallback callback = new CreateResultCallback(this);
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        bodyBuilder.addFormDataPart("content", content);
        // The float rating is truncated, not rounded: 3.5 stars is sent as "3".
        bodyBuilder.addFormDataPart("rating", Integer.toString((int) rating));
        Request request = new Request.Builder()
            .url(CountryManager.getInstance().getApiBaseUrl()
                + String.format(Locale.US, "/api/v2/user/%d/reviews/", Integer.valueOf(userId)))
            .method("POST", bodyBuilder.build()).build();
        apiClient.client.newCall(request)
            .enqueue(new ReviewCreateCallback(apiClient, callback));
      } else {
        ApiClient apiClient = ApiClient.getInstance();
        // For user 7 and review 15 the update posts to "/api/v2/user/7/reviews/15/" with the same
        // two form fields as a create.
        int reviewId = existingReview.id;
        UpdateResultCallback callback = new UpdateResultCallback(this);
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        bodyBuilder.addFormDataPart("content", content);
        bodyBuilder.addFormDataPart("rating", Integer.toString((int) rating));
        Request request = new Request.Builder()
            .url(CountryManager.getInstance().getApiBaseUrl()
                + String.format(Locale.US, "/api/v2/user/%d/reviews/%d/", Integer.valueOf(userId),
                Integer.valueOf(reviewId)))
            .method("POST", bodyBuilder.build()).build();
        apiClient.client.newCall(request)
            .enqueue(new ReviewUpdateCallback(apiClient, callback));
      }

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Swaps the form and the progress bar, setting visibility immediately and again when each alpha
   * fade ends.
   */
  private void setLoading(final boolean loading) {
    // Get the short animation time from system resources.
    int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

    contentContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
    contentContainer.animate().setDuration(shortAnimTime).alpha(
        loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        contentContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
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
   * Handles the create request's result; the response object is not read.
   */
  final class CreateResultCallback implements ApiCallback
  {
    final PublishReviewActivity host;

    CreateResultCallback(PublishReviewActivity activity)
    {
      host = activity;
    }

    /**
     * Ends loading, shows a short toast, and closes without setting a result.
     */
    @Override
    public final void onSuccess(Object object)
    {
      PublishReviewActivity.endLoading(host);
      Toast.makeText(host, R.string.review_success, Toast.LENGTH_SHORT).show();
      host.finish();
    }

    @Override
    public final void onFailure(ApiError error)
    {
      PublishReviewActivity.endLoading(host);
      host.handleError(error);
    }
  }

  /**
   * Handles the update request's result, the same way as the create case.
   */
  final class UpdateResultCallback implements ApiCallback
  {
    final PublishReviewActivity host;

    UpdateResultCallback(PublishReviewActivity activity)
    {
      host = activity;
    }

    /**
     * Ends loading, shows a short toast, and closes without setting a result.
     */
    @Override
    public final void onSuccess(Object object)
    {
      PublishReviewActivity.endLoading(host);
      Toast.makeText(host, R.string.review_success, Toast.LENGTH_SHORT).show();
      host.finish();
    }

    @Override
    public final void onFailure(ApiError error)
    {
      PublishReviewActivity.endLoading(host);
      host.handleError(error);
    }
  }

  /**
   * Handles the lookup of the user's own review, which decides whether done creates or updates.
   */
  final class OwnReviewCallback implements ApiCallback
  {
    final PublishReviewActivity host;

    OwnReviewCallback(PublishReviewActivity activity)
    {
      host = activity;
    }

    @Override
    public final void onSuccess(Object object)
    {
      UserReview review = (UserReview)object;
      host.existingReview = review;

      // Fills the form from the loaded review, so done sends an update to that review's id.
      host.ratingBar.setRating(review.rating);
      host.reviewInput.setText(review.content);

      PublishReviewActivity.endLoading(host);
    }

    @Override
    public final void onFailure(ApiError error)
    {
      // A failed lookup shows no error and leaves existingReview null, so the form opens empty and
      // done sends a create request.
      PublishReviewActivity.endLoading(host);
    }
  }
}
