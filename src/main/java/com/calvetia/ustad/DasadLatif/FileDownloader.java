/*
 * Each download request is queued on a single worker thread, which streams the response into a
 * .part file and renames it to TO_PATH once complete. A CANCEL request marks a queued URI in a
 * shared set, which the worker checks before connecting and before each buffer read. Results go
 * out as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. A count of jobs, changed only on
 * the main thread, decides when the service stops itself.
 */
package com.calvetia.ustad.DasadLatif;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service downloading a file over HTTP, one at a time, and reporting through
 * local broadcasts that echo the extras of the request.
 */
public class FileDownloader extends Service {
  private static final String EXTRA = "com.calvetia.ustad.DasadLatif.extra.";

  private static final String BROADCAST = "com.calvetia.ustad.DasadLatif.FileDownloader.broadcast.";

  /**
   * Connect and read timeout, after which a stalled download ends in an error.
   */
  static int timeoutMillis = 30000;

  LocalBroadcastManager localBroadcastManager;

  /**
   * One thread, so downloads run one after another in arrival order.
   */
  private ExecutorService executor;

  /**
   * Main-thread handler; finished jobs post back here to change activeJobs.
   */
  private Handler handler;

  /**
   * URIs queued or being downloaded.
   */
  private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<>());

  /**
   * Queued URIs whose download is to stop.
   */
  private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());

  /**
   * Downloads queued or running; touched on the main thread only.
   */
  private int activeJobs;

  /**
   * stopSelf with the latest start id does nothing if a newer start has arrived since.
   */
  private int lastStartId;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    executor = Executors.newSingleThreadExecutor();
    handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;

    String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

    if ("com.calvetia.ustad.DasadLatif.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      // Shares the lock with the worker's finally block, so a cancel cannot land just after its
      // URI was removed and then cut short a later download of the same URI.
      synchronized (cancelled) {
        if (queued.contains(fromUri)) {
          cancelled.add(fromUri);
        }
      }

      // A cancel while nothing runs lets the service stop at once.
      if (activeJobs == 0) {
        stopSelf(startId);
      }
    } else {
      activeJobs++;
      // The same URI queued twice has one entry; the first job to finish removes it.
      queued.add(fromUri);

      executor.execute(() -> {
        download(intent);

        handler.post(() -> {
          activeJobs--;

          if (activeJobs == 0) {
            stopSelf(lastStartId);
          }
        });
      });
    }

    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Downloads still queued or running stop and report CANCELLED
    cancelled.addAll(queued);
    // shutdown still runs the tasks already submitted, which is how each of them reaches its
    // CANCELLED report.
    executor.shutdown();

    super.onDestroy();
  }

  /**
   * Downloads FROM_URI to TO_PATH through a partial file that is renamed
   * when complete. Runs on the worker thread.
   */
  private void download(Intent request) {
    String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
    String toPath = request.getStringExtra(EXTRA + "TO_PATH");
    String acceptHeader = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
    boolean overwrite = request.getBooleanExtra(EXTRA + "OVERWRITE", false);
    ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

    File target = new File(toPath);
    File partFile = new File(toPath + ".part");
    HttpURLConnection connection = null;

    try {
      // Cancelled while waiting in the queue: no connection is made.
      if (cancelled.contains(fromUri)) {
        send("CANCELLED", request);

        return;
      }

      send("DOWNLOADING", request);

      // An existing target without OVERWRITE counts as downloaded, and no request is made.
      if (!overwrite && target.exists()) {
        send("DOWNLOADED", request);

        return;
      }

      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      connection.setConnectTimeout(timeoutMillis);
      connection.setReadTimeout(timeoutMillis);

      if (acceptHeader != null && acceptHeader.length() > 0) {
        connection.setRequestProperty("Accept", acceptHeader);
      }

      int code = connection.getResponseCode();

      // Example: a 404 gives HTTP 404 Not Found: followed by the URI.
      if (code < 200 || code > 299) {
        sendError(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);

        return;
      }

      String contentType = connection.getContentType();
      // Example: Audio/MPEG; charset=x becomes audio/mpeg; a missing Content-Type gives an empty
      // string.
      String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";

      if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
        sendError(request, "Unacceptable content type " + mimeType + ": " + fromUri);

        return;
      }

      long total = connection.getContentLength();
      long done = 0;
      long nextProgress = 0;
      // Example: 10,000,000 bytes give a step of 100,000, so about 100 PROGRESS broadcasts; below
      // 6,553,600 bytes, or with a length of -1 when unknown, the 65536-byte floor applies.
      long progressStep = Math.max(total / 100, 65536);

      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
        byte[] buffer = new byte[16384];
        int count;

        // The cancelled set is checked before each read of up to 16384 bytes.
        while (!cancelled.contains(fromUri) && (count = in.read(buffer)) > 0) {
          out.write(buffer, 0, count);
          done += count;

          // nextProgress starts at 0, so the first buffer always reports.
          if (done >= nextProgress) {
            Intent progress = broadcastIntent("PROGRESS", request);

            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
            progress.putExtra(EXTRA + "TOTAL_BYTES", total);

            localBroadcastManager.sendBroadcast(progress);

            nextProgress = done + progressStep;
          }
        }
      }

      if (cancelled.contains(fromUri)) {
        partFile.delete();

        send("CANCELLED", request);
      } else if (partFile.renameTo(target) || (target.delete() && partFile.renameTo(target))) {
        send("DOWNLOADED", request);
      } else {
        partFile.delete();

        sendError(request, "Unable to write " + toPath);
      }
    } catch (IOException e) {
      // Timeouts and malformed URLs land here too, as IOExceptions; the partial file is removed.
      partFile.delete();

      sendError(request, e.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }

      synchronized (cancelled) {
        queued.remove(fromUri);
        cancelled.remove(fromUri);
      }
    }
  }

  private Intent broadcastIntent(String action, Intent request) {
    Intent intent = new Intent(BROADCAST + action);

    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every request extra is echoed, so receivers can tell downloads apart by FROM_URI.
    intent.putExtras(request);

    return intent;
  }

  private void send(String action, Intent request) {
    localBroadcastManager.sendBroadcast(broadcastIntent(action, request));
  }

  private void sendError(Intent request, String message) {
    Intent intent = broadcastIntent("ERROR", request);

    intent.putExtra(EXTRA + "ERROR_MESSAGE", message);

    localBroadcastManager.sendBroadcast(intent);
  }
}
