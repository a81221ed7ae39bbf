package com.ralmevan.geappkit.webchatkit.model;

import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;
import com.ralmevan.geappkit.webchatkit.response.UserContent;
import com.ralmevan.geappkit.webchatkit.response.ListingContent;
import com.ralmevan.geappkit.webchatkit.util.MessageFormatter;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

public final class ChatMessage implements IMessage, MessageContentType {
  public ChatProto.Message payload;
  public MessageStatus status;

  public int localMessageId;
  public ChatUser user;

  public ListingContent listingContent;
  public UserContent userContent;
  public ImageHolder image;
  // the content of a listing offer or listing viewing message
  public ListingOffer listingOffer;
  public ListingViewing listingViewing;

  @Override
  public final String getId() {
    // A stored message (local id 0) keys by the payload's message id; one being sent by its local
    // id, e.g. "3-send" for local id 3.
    return localMessageId == 0
        ? Integer.toString(payload.getMessageId())
        : MessageFormatter.sendStatusKey(localMessageId);
  }

  @Override
  public final String getText() {
    return payload.getText();
  }

  @Override
  public final Date getCreatedAt() {
    return DateUtil.fromTimestamp(payload.getCreated());
  }

  @Override
  public final IUser getUser() {
    return user;
  }
}
