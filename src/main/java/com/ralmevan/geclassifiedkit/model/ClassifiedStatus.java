/*
 * Integer codes of ClassifiedDetail.status and ClassifiedItem.status, read through mValue rather
 * than the ordinal.
 */
package com.ralmevan.geclassifiedkit.model;

/** Values of a classified's status. */
public enum ClassifiedStatus {
    ClassifiedStatusPending(0),
    ClassifiedStatusActive(1),
    ClassifiedStatusPromoting(2);

    public final int mValue;

    ClassifiedStatus(int value) {
        mValue = value;
    }
}
