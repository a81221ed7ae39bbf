package com.ralmevan.geappkit.webchatkit.model;

import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.webchatkit.protocol.chat.ChatProtos;
import com.ralmevan.geappkit.webchatkit.response.ImageResult;
import com.ralmevan.geappkit.webchatkit.response.MediaResponse;
import com.ralmevan.geappkit.webchatkit.util.MessageFormatter;

import java.util.Date;

public final class ChatMessage implements com.stfalcon.chatkit.a.a.a_2, com.stfalcon.chatkit.a.a.c {
  public ChatProtos.Message payload;
  public MessageStatus status;

  public int messageType;
  public ChatUser user;

  public MediaResponse mediaInfo;
  public ImageResult imageResult;
  public ImageHolder image;

  @Override
  public final String a() {
    // Type 0 keys by the payload's message id. Any other type gives e.g. "3-send" for type 3,
    // shared by every message of that type.
    return messageType == 0
        ? Integer.toString(payload.messageId_)
        : MessageFormatter.sendStatusKey(messageType);
  }

  @Override
  public final String b() {
    return payload.getText();
  }

  @Override
  public final Date c() {
    return DateUtil.fromTimestamp(payload.created_);
  }

  @Override
  public final com.stfalcon.chatkit.a.a.b_2 d() {
    return user;
  }
}
