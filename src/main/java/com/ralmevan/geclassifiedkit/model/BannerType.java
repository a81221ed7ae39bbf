/*
 * Each constant carries the integer the server sends in Banner.type, and code matches on mValue,
 * not on the ordinal.
 */
package com.ralmevan.geclassifiedkit.model;

/** Values of Banner.type. */
public enum BannerType {
    BannerTypeLink(0),
    BannerTypeUser(1),
    BannerTypeClassified(2),
    BannerTypeCategory(3);

    public final int mValue;

    BannerType(int value) {
        mValue = value;
    }
}
