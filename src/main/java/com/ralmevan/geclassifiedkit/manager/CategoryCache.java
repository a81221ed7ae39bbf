package com.ralmevan.geclassifiedkit.manager;

import com.ralmevan.geclassifiedkit.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * In memory only and lost on restart. pendingCategories starts empty, while categories is null until
 * assigned.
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

    public List<Category> categories;
    public List<Category> pendingCategories;

    private CategoryCache() {
        pendingCategories = new ArrayList<>();
    }
}
