/*
 * Adapts a chat participant to ChatKit's IUser, with a fixed id and a mutable name and avatar.
 */
package com.ralmevan.geappkit.webchatkit.model;

import com.stfalcon.chatkit.commons.models.IUser;

public final class ChatUser implements IUser {

  private String userId;
  public String name;
  public String avatar;

  /**
   * For when only the id is known: the id doubles as the display name, and the avatar stays null
   * until it is set.
   */
  public ChatUser(String userId) {
    this.userId = userId;
    this.name = userId;
    this.avatar = null;
  }

  public ChatUser(String userId, String userName, String userAvatar) {
    this.userId = userId;
    this.name = userName;
    this.avatar = userAvatar;
  }

  @Override
  public final String getId() {
    return userId;
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final String getAvatar() {
    return avatar;
  }
}
