/*
 * Stores chat images on disk as one file per message id, named from that id. The directory field
 * must be assigned before use, for example with the per-user folder that getImageDirectory builds.
 * saveImage moves a file into the cache by copying its bytes and deleting the source; isCached and
 * loadBitmap then find the file by the same id-derived name.
 */
package com.ralmevan.geappkit.webchatkit.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralmevan.geappkit.appkit.app.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

public final class ImageCache {
  private static ImageCache instance;
  private static final Object lock = new Object();

  // Must be set BEFORE used
  public File directory;

  public static ImageCache getInstance() {
    synchronized (lock) {
      if (instance == null) {
        instance = new ImageCache();
      }
      return instance;
    }
  }

  private ImageCache() {
  }

  public final boolean isCached(int messageId) {
    return getImageFile(messageId).exists();
  }

  /**
   * Returns true only when the whole copy finished. The source file is deleted only after copying;
   * on an IOException it is kept and false is returned. The finally block closes both channels
   * again, which has no effect on an already closed channel.
   */
  public final boolean saveImage(File file, int messageId) {
    File imageFile = getImageFile(messageId);
    FileChannel source = null;
    FileChannel destination = null;
    try {
      destination = new FileOutputStream(imageFile).getChannel();
      source = new FileInputStream(file).getChannel();
      source.transferTo(0, source.size(), destination);
      source.close();
      file.delete();
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      try {
        if (source != null) {
          source.close();
        }
        if (destination != null) {
          destination.close();
        }
      } catch (IOException closeException) {}
    }
  }

  public final Bitmap loadBitmap(int messageId) {
    File imageFile = getImageFile(messageId);
    return imageFile.exists() ? BitmapFactory.decodeFile(imageFile.getAbsolutePath()) : null;
  }

  public final File getImageFile(int messageId) {
    // Locale.US keeps the digits ASCII whatever the device locale, e.g. message 42 always maps to
    // "42.jpg".
    String filename = String.format(Locale.US, "%d.jpg", messageId);
    return new File(directory, filename);
  }

  /**
   * Builds files/image/<userId>, creating each level if it is missing. Returns null if either
   * mkdir fails, so callers must check the result before assigning it to directory.
   */
  public static File getImageDirectory() {
    File root = new File(AppInfo.getInstance().context.getFilesDir(), "image");
    if (!root.exists()) {
      if (!root.mkdir()) {
        return null;
      }
    }

    File userDirectory = new File(root, Integer.toString(ChatConfig.getInstance().getUserId()));
    if (!userDirectory.exists()) {
      if (!userDirectory.mkdir()) {
        return null;
      }
    }

    return userDirectory;
  }
}
