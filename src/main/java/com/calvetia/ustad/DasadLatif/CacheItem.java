package com.calvetia.ustad.DasadLatif;

/**
 * Cache entry of one remote track.
 */
public class CacheItem {
  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED
  }

  /**
   * Download or playback state.
   */
  public CacheState state = CacheState.NONE;

  /**
   * {@code true} when the track's file is in the cache folder.
   */
  public boolean cached;

  /**
   * Name of the cached file in the cache folder, empty if none.
   */
  public String fileName = "";

  /**
   * Playback position in the track.
   */
  public int progress;

  /**
   * @return A new item that is not cached and has no state.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
