package com.calvetia.ustad.DasadLatif;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Service writing the registered audio cache map of {@code FILENAME} to that
 * file in the app's files folder. Answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
  /**
   * Set when the service is destroyed while a request is in progress.
   */
  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onDestroy() {
    cancelled = true;

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCache(filename);
    String action = "ERROR";

    if (map != null && !cancelled) {
      try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
        map.write(out);

        action = "SAVED";
      } catch (IOException e) {
        action = "ERROR";
      }
    }

    answer(action, intent);
  }

  private void answer(String action, Intent request) {
    Intent intent = new Intent("com.calvetia.ustad.DasadLatif.AudioCacheSaver.broadcast." + (cancelled ? "CANCELLED" : action));

    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request);

    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
