package com.calvetia.ustad.DasadLatif;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Service recording a finished download in an audio cache file that is not
 * the current one: {@code SET_DOWNLOADED} marks {@code KEY} as cached at
 * {@code PATH} in {@code AUDIO_CACHE_FILENAME} and saves that file. Answers
 * SAVED, CANCELLED or ERROR, echoing the extras.
 */
public class AudioCacheUpdater extends IntentService {
  /**
   * Set when the service is destroyed while a request is in progress.
   */
  private volatile boolean cancelled;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onDestroy() {
    cancelled = true;

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!"com.calvetia.ustad.DasadLatif.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }

    String filename = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.AUDIO_CACHE_FILENAME");
    String fromUri = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.KEY");
    String path = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.PATH");
    String action = "ERROR";

    try {
      // The registered map of the file if it has one, else the file's content
      AudioCacheMap map = AudioCacheService.getCache(filename);

      if (map == null) {
        try (InputStream in = openFileInput(filename)) {
          map = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }

      if (!cancelled) {
        map.setFileName(fromUri, new File(path).getName());
        map.setCached(fromUri, true);
        map.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
          map.write(out);
        }

        action = "SAVED";
      }
    } catch (IOException e) {
      action = "ERROR";
    }

    answer(action, intent);
  }

  private void answer(String action, Intent request) {
    Intent intent = new Intent("com.calvetia.ustad.DasadLatif.AudioCacheUpdater.broadcast." + (cancelled ? "CANCELLED" : action));

    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request);

    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
