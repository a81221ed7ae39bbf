package com.ralmevan.geappkit.webchatkit.response;

/**
 * What the host parses from a user message's JSON (ChatClient.parseUser): its user profile.
 */
public interface UserContent {
}
