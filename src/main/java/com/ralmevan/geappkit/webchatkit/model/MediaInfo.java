package com.ralmevan.geappkit.webchatkit.model;

/**
 * Numeric fields stay 0 until they are set.
 */
public final class MediaInfo {
  public String path;

  public int width, height;

  public int size;

  public int duration;
}
