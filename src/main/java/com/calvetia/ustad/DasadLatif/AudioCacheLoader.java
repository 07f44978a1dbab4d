package com.calvetia.ustad.DasadLatif;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Service reading the audio cache file {@code FILENAME} from the app's files
 * folder and registering its map with {@linkplain AudioCacheService}.
 * Answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing the extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends Service {
  private final Set<LoadTask> tasks = new HashSet<>();

  private int lastStartId;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;

    LoadTask task = new LoadTask(intent);

    tasks.add(task);
    task.execute();

    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    for (LoadTask task : new ArrayList<>(tasks)) {
      task.cancel(false);
    }

    super.onDestroy();
  }

  private void finish(LoadTask task, String action) {
    tasks.remove(task);

    Intent intent = new Intent("com.calvetia.ustad.DasadLatif.AudioCacheLoader.broadcast." + action);

    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(task.request);

    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    if (tasks.isEmpty()) {
      stopSelf(lastStartId);
    }
  }

  private class LoadTask extends AsyncTask<Void, Void, AudioCacheMap> {
    final Intent request;

    final String filename;

    /**
     * Answer when no map was read.
     */
    String failure = "ERROR";

    LoadTask(Intent request) {
      this.request = request;
      this.filename = request.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME");
    }

    @Override
    protected AudioCacheMap doInBackground(Void... params) {
      try (InputStream in = openFileInput(filename)) {
        return AudioCacheMap.read(in);
      } catch (FileNotFoundException e) {
        failure = "FILE_NOT_FOUND";
      } catch (IOException e) {
        failure = "ERROR";
      }

      return null;
    }

    @Override
    protected void onPostExecute(AudioCacheMap map) {
      if (map != null) {
        AudioCacheService.registerCache(filename, map);

        finish(this, "LOADED");
      } else {
        finish(this, failure);
      }
    }

    @Override
    protected void onCancelled() {
      finish(this, "CANCELLED");
    }
  }
}
