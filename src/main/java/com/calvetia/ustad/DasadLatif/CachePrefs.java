package com.calvetia.ustad.DasadLatif;

import android.os.Environment;

/**
 * Conditions and settings of the audio cache.
 */
final class CachePrefs {
  /**
   * Download queued tracks without asking; off unless set.
   */
  private static volatile boolean autoDownload;

  /**
   * @return {@code true} while external storage, which holds the cache
   * folder, is mounted.
   */
  static boolean isCacheAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  static boolean isAutoDownloadEnabled() {
    return autoDownload;
  }

  static void setAutoDownloadEnabled(boolean enabled) {
    autoDownload = enabled;
  }
}
