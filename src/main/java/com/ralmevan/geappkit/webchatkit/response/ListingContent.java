package com.ralmevan.geappkit.webchatkit.response;

/**
 * What the host parses from a listing message's JSON (ChatClient.parseListing): its listing item.
 */
public interface ListingContent {
}
