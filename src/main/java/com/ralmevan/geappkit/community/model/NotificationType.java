package com.ralmevan.geappkit.community.model;

/** Values of CommunityNotification.type. */
public enum NotificationType {
    CommunityNotificationTypeTopic(0),
    CommunityNotificationTypeTopicLike(1),
    CommunityNotificationTypeReply(2),
    CommunityNotificationTypeMention(3),
    CommunityNotificationTypeReplyLike(4);

    public final int mValue;

    NotificationType(int value) {
        mValue = value;
    }
}
