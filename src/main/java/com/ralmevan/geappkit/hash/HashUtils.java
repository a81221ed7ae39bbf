package com.ralmevan.geappkit.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Digests of uploaded data (a photo's hash travels beside it, so the server can check what arrived). */
public final class HashUtils {
    private HashUtils() {
    }

    /** The MD5 digest of the bytes as lower-case hex, or null where the platform lacks MD5. */
    public static String hash(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
