package com.calvetia.ustad.DasadLatif;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Service reading the audio cache file {@code FILENAME} from the app's files
 * folder and registering its map with {@linkplain AudioCacheService}.
 * Answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing the extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
  /**
   * Set when the service is destroyed while a request is in progress.
   */
  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy() {
    cancelled = true;

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME");
    String action;

    try (InputStream in = openFileInput(filename)) {
      AudioCacheMap map = AudioCacheMap.read(in);

      if (!cancelled) {
        AudioCacheService.registerCache(filename, map);
      }

      action = "LOADED";
    } catch (FileNotFoundException e) {
      action = "FILE_NOT_FOUND";
    } catch (IOException e) {
      action = "ERROR";
    }

    answer(action, intent);
  }

  private void answer(String action, Intent request) {
    Intent intent = new Intent("com.calvetia.ustad.DasadLatif.AudioCacheLoader.broadcast." + (cancelled ? "CANCELLED" : action));

    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request);

    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
