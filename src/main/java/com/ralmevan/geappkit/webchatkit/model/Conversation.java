/*
 * Plain holder of one conversation's ids, last message, unread count and time.
 */
package com.ralmevan.geappkit.webchatkit.model;

/**
 * Numeric fields stay 0 until they are set.
 */
public final class Conversation {
  public String lastMessage;

  public int chatId, chatUserId;

  public int unreadCount;

  public int lastMessageTime;
}
