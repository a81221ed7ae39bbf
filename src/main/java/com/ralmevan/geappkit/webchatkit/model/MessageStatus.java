/*
 * Delivery and download states of a chat message, each with a fixed int code that fromValue maps
 * back to the constant.
 */
package com.ralmevan.geappkit.webchatkit.model;

import java.util.HashMap;
import java.util.Map;

public enum MessageStatus {
  ChatMessageStatusSentReceived(0),
  ChatMessageStatusSending(1),
  ChatMessageStatusSendFailed(2),
  ChatMessageStatusSendBlocked(3),
  ChatMessageStatusDownloading(4),
  ChatMessageStatusDownloadFailed(5);

  public final int mValue;

  private MessageStatus(int value) {
    this.mValue = value;
  }

  private static Map statusByValue = new HashMap<>();

  static{
    for (MessageStatus status: values()){
      statusByValue.put(status.mValue, status);
    }
  }

  /**
   * Looks the code up in a map filled once at class load; an unknown code such as 9 returns null.
   */
  public static MessageStatus fromValue(int status){
    return (MessageStatus)statusByValue.get(status);
  }
}
