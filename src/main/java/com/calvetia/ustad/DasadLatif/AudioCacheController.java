package com.calvetia.ustad.DasadLatif;

import android.app.PendingIntent;

/**
 * Requests on the audio cache: which remote tracks are tracked, where their
 * files are, and downloading or deleting them.
 */
public interface AudioCacheController {
  /**
   * Listener for changes of an item's cache status.
   */
  interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
  }

  /**
   * Makes the named cache file the current one.
   */
  void switchFile(String filename);

  /**
   * Merges the named cache file into the current one, if the file exists.
   */
  void loadIfPresent(String filename);

  CacheItem getItem(String fromUri);

  boolean isTracked(String fromUri);

  boolean isStored(String fromUri);

  String getFilePath(String fromUri);

  boolean download(String fromUri);

  boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  void cancelDownload(String fromUri);

  boolean deleteFile(String fromUri);

  void setCached(String fromUri, boolean cached);

  void setStatus(String fromUri, CacheItem.CacheState status);

  void setProgress(String fromUri, int position);
}
