package com.calvetia.ustad.DasadLatif;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether they are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  /**
   * Receives the result on the main thread.
   */
  interface Callback {
    void onDone(boolean success);
  }

  private final Callback callback;

  FileDeleteTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;

    for (String path : paths) {
      File file = new File(path);

      if (!file.delete() && file.exists()) {
        success = false;
      }
    }

    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (callback != null) {
      callback.onDone(success);
    }
  }
}
