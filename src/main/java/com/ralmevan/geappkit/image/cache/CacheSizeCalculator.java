package com.ralmevan.geappkit.image.cache;

import android.os.StatFs;

import java.io.File;

/**
 * Utilities for computing desired cache size for disk cache.
 */
public final class CacheSizeCalculator {
    /**
     * Lowest acceptable disk cache size, in bytes.
     */
    private static final long MIN_DISK_CACHE_SIZE_BYTES = 5 * 1024 * 1024;

    /**
     * Highest acceptable disk cache size, in bytes.
     */
    private static final long MAX_DISK_CACHE_SIZE_BYTES = 50 * 1024 * 1024;

    /**
     * Computes disk cache size for a cache in the given directory.
     * @param cacheDir Cache dir where the cache will be created.
     * @return Cache size to be used when creating the cache.
     */
    public static long computeCacheSize(File cacheDir) {
        // Kept as the result if StatFs rejects the path.
        long calculatedSize = MIN_DISK_CACHE_SIZE_BYTES;
        try {
            StatFs statFs = new StatFs(cacheDir.getAbsolutePath());
            // Total capacity (all blocks), not free space. The long cast avoids int overflow in
            // the product. Example: 32 GB gives about 655 MB, clamped to 50 MB; 100 MB gives 2 MB,
            // raised to 5 MB.
            long totalSize = ((long) statFs.getBlockCount() * statFs.getBlockSize());
            // Target 2% of the total space.
            calculatedSize = totalSize / 50L;
        } catch (IllegalArgumentException ignored) {
        }
        // Bound inside min/max size for disk cache.
        calculatedSize = Math.max(Math.min(calculatedSize, MAX_DISK_CACHE_SIZE_BYTES), MIN_DISK_CACHE_SIZE_BYTES);

        return calculatedSize;
    }
}
