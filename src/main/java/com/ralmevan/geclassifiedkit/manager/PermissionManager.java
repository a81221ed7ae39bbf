/*
 * Answers whether the current account may post or manage, using a permissions object that other
 * code assigns to status.
 */
package com.ralmevan.geclassifiedkit.manager;

import com.ralmevan.geclassifiedkit.model.AccountPermissions;

public final class PermissionManager {

    private static final Object lock = new Object();
    private static PermissionManager instance = null;
    public static PermissionManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new PermissionManager();
            }
            return instance;
        }
    }

    public AccountPermissions status;

    private PermissionManager() {
    }

    public final boolean canPost() {
        // status starts null, and while it is null both checks return false.
        if (status != null) {
            return status.post;
        } else {
            return false;
        }
    }

    public final boolean canManage() {
        if (status != null) {
            return status.manage;
        } else {
            return false;
        }
    }
}
