package com.ralmevan.geappkit.webchatkit.response;

/**
 * What the host parses from a user message's JSON (ChatClient.fetchImageInfo): its user profile.
 */
public interface ImageResult {
}
