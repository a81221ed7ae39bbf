package com.ralmevan.geappkit.webchatkit.model;

public final class ChatUser implements com.stfalcon.chatkit.a.a.b_2 {

  private String userId;
  public String name;
  public String avatar;

  /**
   * Uses the id as the display name until a real name is known; there is no avatar.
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
  public final String a() {
    return userId;
  }

  @Override
  public final String b() {
    return avatar;
  }
}
