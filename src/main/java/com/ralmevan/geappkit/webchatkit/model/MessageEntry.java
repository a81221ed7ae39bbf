/*
 * Pairs a protocol message with its delivery status in a plain mutable record.
 */
package com.ralmevan.geappkit.webchatkit.model;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class MessageEntry {
  public ChatProto.Message message;
  public MessageStatus status;
}
