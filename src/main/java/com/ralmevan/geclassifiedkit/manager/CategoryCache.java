package com.ralmevan.geclassifiedkit.manager;

import com.ralmevan.geappkit.node.model.Section;

import java.util.List;

/**
 * categories starts as null, not an empty list, so readers must null-check before iterating.
 */
public final class CategoryCache {

    private static final Object lock = new Object();
    private static CategoryCache instance = null;
    public static CategoryCache getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new CategoryCache();
            }
            return instance;
        }
    }

    public List<Section> categories;

    private CategoryCache() {
        // Categories
        categories = null;
    }
}
