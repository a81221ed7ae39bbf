package com.ralmevan.geclassifiedkit.model;

/** A user in a list (search results, followers, following): the public view of a user. */
public class UserItem extends UserProfile {
}
