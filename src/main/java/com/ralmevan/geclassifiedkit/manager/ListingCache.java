package com.ralmevan.geclassifiedkit.manager;

import com.ralmevan.geclassifiedkit.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * In memory only and lost on restart. pendingListings starts empty, while listings is null until
 * assigned.
 */
public final class ListingCache {

    private static final Object lock = new Object();
    private static ListingCache instance = null;
    public static ListingCache getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ListingCache();
            }
            return instance;
        }
    }

    public List<Category> listings;
    public List<Category> pendingListings;

    private ListingCache() {
        pendingListings = new ArrayList<>();
    }
}
