package com.ralmevan.geclassifiedkit.ui;

import android.content.DialogInterface;

/**
 * Cancel button of the verification prompt; it only lets the dialog close.
 */
final class PublishReplyActivity$2 implements DialogInterface.OnClickListener
{
  final PublishReplyActivity this$0;

  PublishReplyActivity$2(PublishReplyActivity activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {}
}
