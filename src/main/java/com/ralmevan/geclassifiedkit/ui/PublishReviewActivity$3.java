package com.ralmevan.geclassifiedkit.ui;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geclassifiedkit.model.UserReview;

/**
 * Receives the outcome of looking up this account's own review.
 */
final class PublishReviewActivity$3 implements ApiCallback
{
  final PublishReviewActivity this$0;

  PublishReviewActivity$3(PublishReviewActivity activity)
  {
    this$0 = activity;
  }
  
  /**
   * Stores the review so Done updates it rather than creating a new one. Then fills the form with
   * its rating and text.
   */
  @Override
  public final void onSuccess(Object object)
  {
    UserReview review = (UserReview)object;
    this$0.existingReview = review;
    
    this$0.ratingBar.setRating(review.rating);
    this$0.reviewInput.setText(review.content);
    
    PublishReviewActivity.access$900(this$0);
  }
  
  /**
   * The error is not shown. The form opens empty and existingReview stays null, so Done posts a
   * new review.
   */
  @Override
  public final void onFailure(ApiError error)
  {
    PublishReviewActivity.access$900(this$0);
  }
}
