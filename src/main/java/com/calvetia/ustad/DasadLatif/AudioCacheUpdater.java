package com.calvetia.ustad.DasadLatif;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Service recording a finished download in an audio cache file that is not
 * the current one: {@code SET_DOWNLOADED} marks {@code KEY} as cached at
 * {@code PATH} in {@code AUDIO_CACHE_FILENAME} and saves that file. Answers
 * SAVED, CANCELLED or ERROR, echoing the extras.
 */
public class AudioCacheUpdater extends Service {
  private final Set<UpdateTask> tasks = new HashSet<>();

  private int lastStartId;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;

    if ("com.calvetia.ustad.DasadLatif.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      UpdateTask task = new UpdateTask(intent);

      tasks.add(task);
      task.execute();
    } else if (tasks.isEmpty()) {
      stopSelf(startId);
    }

    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    for (UpdateTask task : new ArrayList<>(tasks)) {
      task.cancel(false);
    }

    super.onDestroy();
  }

  private void finish(UpdateTask task, String action) {
    tasks.remove(task);

    Intent intent = new Intent("com.calvetia.ustad.DasadLatif.AudioCacheUpdater.broadcast." + action);

    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(task.request);

    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    if (tasks.isEmpty()) {
      stopSelf(lastStartId);
    }
  }

  private class UpdateTask extends AsyncTask<Void, Void, Boolean> {
    final Intent request;

    UpdateTask(Intent request) {
      this.request = request;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      String filename = request.getStringExtra("com.calvetia.ustad.DasadLatif.extra.AUDIO_CACHE_FILENAME");
      String fromUri = request.getStringExtra("com.calvetia.ustad.DasadLatif.extra.KEY");
      String path = request.getStringExtra("com.calvetia.ustad.DasadLatif.extra.PATH");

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

        if (isCancelled()) {
          return false;
        }

        map.setFileName(fromUri, new File(path).getName());
        map.setCached(fromUri, true);
        map.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
          map.write(out);
        }

        return true;
      } catch (IOException e) {
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
      finish(this, saved ? "SAVED" : "ERROR");
    }

    @Override
    protected void onCancelled() {
      finish(this, "CANCELLED");
    }
  }
}
