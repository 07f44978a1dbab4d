package com.calvetia.ustad.DasadLatif;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Service writing the registered audio cache map of {@code FILENAME} to that
 * file in the app's files folder. Answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends Service {
  private final Set<SaveTask> tasks = new HashSet<>();

  private int lastStartId;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;

    SaveTask task = new SaveTask(intent);

    tasks.add(task);
    task.execute();

    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    for (SaveTask task : new ArrayList<>(tasks)) {
      task.cancel(false);
    }

    super.onDestroy();
  }

  private void finish(SaveTask task, String action) {
    tasks.remove(task);

    Intent intent = new Intent("com.calvetia.ustad.DasadLatif.AudioCacheSaver.broadcast." + action);

    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(task.request);

    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    if (tasks.isEmpty()) {
      stopSelf(lastStartId);
    }
  }

  private class SaveTask extends AsyncTask<Void, Void, Boolean> {
    final Intent request;

    SaveTask(Intent request) {
      this.request = request;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      String filename = request.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME");
      AudioCacheMap map = AudioCacheService.getCache(filename);

      if (map == null || isCancelled()) {
        return false;
      }

      try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
        map.write(out);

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
