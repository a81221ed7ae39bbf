package com.ralmevan.geappkit.community.model;

/** One of the account's replies, with its topic filled in. */
public class ReplyWithTopic extends Reply {
}
