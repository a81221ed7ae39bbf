package com.ralmevan.geappkit.webchatkit.model;

import com.ralmevan.geappkit.webchatkit.protocol.chat.ChatProtos;

/**
 * Pairs a protocol message with its delivery status.
 */
public final class MessageEntry {
  public ChatProtos.Message message;
  public MessageStatus status;
}
