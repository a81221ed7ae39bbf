package com.ralmevan.geclassifiedkit.ui;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Sign-in button of the verification prompt. It opens email verification and leaves this screen
 * and its draft open underneath.
 */
final class PublishReplyActivity$3 implements DialogInterface.OnClickListener
{
  final PublishReplyActivity this$0;

  PublishReplyActivity$3(PublishReplyActivity activity)
  {
    this$0 = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    Intent intent = EmailVerifyActivity.createIntent(this$0);
    this$0.startActivity(intent);
  }
}
