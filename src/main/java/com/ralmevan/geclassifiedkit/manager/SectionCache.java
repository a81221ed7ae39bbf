/*
 * A lazily created singleton holding the forum sections list, shared by whoever loads and reads
 * it. AppCountryProvider.clearCache sets the list back to null to force a reload.
 */
package com.ralmevan.geclassifiedkit.manager;

import com.ralmevan.geappkit.node.model.Section;

import java.util.List;

/**
 * sections starts as null, not an empty list, so readers must null-check before iterating.
 */
public final class SectionCache {

    private static final Object lock = new Object();
    private static SectionCache instance = null;
    public static SectionCache getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new SectionCache();
            }
            return instance;
        }
    }

    public List<Section> sections;

    private SectionCache() {
        // Sections
        sections = null;
    }
}
