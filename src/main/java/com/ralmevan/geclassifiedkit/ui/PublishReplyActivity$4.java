package com.ralmevan.geclassifiedkit.ui;

import android.content.Intent;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.community.model.Reply;
import com.google.gson.Gson;

/**
 * Receives the outcome of posting the reply.
 */
final class PublishReplyActivity$4 implements ApiCallback
{
  final PublishReplyActivity this$0;

  PublishReplyActivity$4(PublishReplyActivity activity)
  {
    this$0 = activity;
  }
  
  /**
   * Returns the reply as JSON under the reply key with result -1 (RESULT_OK), then closes. Loading
   * is not reset because the screen ends.
   */
  @Override
  public final void onSuccess(Object object)
  {
    Reply reply = (Reply)object;
    Intent intent = new Intent();
    intent.putExtra("co.ralmevan.assistant.reply", new Gson().toJson(reply, Reply.class));
    this$0.setResult(-1, intent);
    this$0.finish();
  }
  
  /**
   * Shows the input again so the user can retry, then reports the error.
   */
  @Override
  public final void onFailure(ApiError error)
  {
    PublishReplyActivity.access$1000(this$0);
    this$0.handleError(error);
  }
}
