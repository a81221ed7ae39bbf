package com.ralmevan.geclassifiedkit.ui;

import android.widget.Toast;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.R;

/**
 * Receives the outcome of creating a new review.
 */
final class PublishReviewActivity$1 implements ApiCallback
{
  final PublishReviewActivity this$0;

  PublishReviewActivity$1(PublishReviewActivity activity)
  {
    this$0 = activity;
  }
  
  /**
   * Ends loading, shows a short toast (0 is LENGTH_SHORT), and closes without setting a result.
   */
  @Override
  public final void onSuccess(Object object)
  {
    PublishReviewActivity.access$900(this$0);
    Toast.makeText(this$0, R.string.review_success, 0).show();
    this$0.finish();
  }
  
  /**
   * Keeps the screen open with the form shown again so the user can retry.
   */
  @Override
  public final void onFailure(ApiError error)
  {
    PublishReviewActivity.access$900(this$0);
    this$0.handleError(error);
  }
}
