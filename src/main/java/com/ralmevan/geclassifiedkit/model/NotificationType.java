/*
 * Integer codes of Notification.type. mValue holds the number that is sent, so reordering the
 * constants does not change the codes.
 */
package com.ralmevan.geclassifiedkit.model;

/** Values of Notification.type. */
public enum NotificationType {
    NotificationTypeLink(0),
    NotificationTypeUser(1),
    NotificationTypeReview(2),
    NotificationTypeClassified(3),
    NotificationTypeCategory(4);

    public final int mValue;

    NotificationType(int value) {
        mValue = value;
    }
}
