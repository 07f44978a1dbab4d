/*
 * Runs AudioCacheService against a local HTTP server on port 18080 and checks downloads, requests
 * for files already cached, errors, timeouts, cancelling, deleting, and saving, loading and
 * merging cache files. Outcomes are read from the service's local broadcasts, whose action
 * suffixes the receiver collects in received. Started-service intents are delivered by hand
 * through pump, which reuses one instance per service class, and await repeats pump until a
 * condition holds.
 */
package com.calvetia.ustad.DasadLatif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  static final String BASE = "http://localhost:18080/";
  static final String PKG = "com.calvetia.ustad.DasadLatif.";
  static final String URI = BASE + "remote.mp3";

  Application app;
  AudioCacheService service;
  HttpServer server;
  ExecutorService serverThreads = Executors.newCachedThreadPool();
  final List<String> received = new CopyOnWriteArrayList<>();
  final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  int startIds;

  @Before
  public void setUp() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    app = RuntimeEnvironment.getApplication();
    // no registered caches or receivers left over from other tests
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
    server.setExecutor(serverThreads);
    // Every path gets 200 with a declared length of 4096 bytes per chunk: 8 chunks (32768 bytes)
    // normally; 1000 chunks with a 10 ms pause each (about 10 s) for paths starting with /slow;
    // paths starting with /stall wait 60 s before any byte. Paths ending in .html are sent as
    // text/html, all others as audio/mpeg.
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      int chunks = path.startsWith("/slow") ? 1000 : 8;
      ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
      ex.sendResponseHeaders(200, 4096L * chunks);
      try (OutputStream out = ex.getResponseBody()) {
        if (path.startsWith("/stall")) Thread.sleep(60000);
        for (int i = 0; i < chunks; i++) {
          out.write(new byte[4096]);
          out.flush();
          if (chunks > 8) Thread.sleep(10);
        }
      } catch (IOException | InterruptedException e) {
        // the client went away
      }
    });
    server.start();
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
      filter.addAction(PKG + "AudioCache.broadcast." + a);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // PKG.length() + 21 skips the package prefix and the 21 characters of
        // "AudioCache.broadcast.", leaving only the name, e.g. "DOWNLOADED".
        received.add(intent.getAction().substring(PKG.length() + 21));
      }
    }, filter);
    service = start(AudioCacheService.class.getName());
  }

  @After
  public void tearDown() {
    // Destroys every service created in the test, then stops the server and its threads so the
    // next test can bind port 18080 again.
    for (ServiceController<? extends Service> controller : services.values()) {
      controller.destroy();
    }
    server.stop(0);
    serverThreads.shutdownNow();
  }

  /** Creates the named service once, as the system would. */
  @SuppressWarnings("unchecked")
  <T extends Service> T start(String name) throws ClassNotFoundException {
    // Later calls return the instance the first call created, so state built by earlier intents
    // stays in place.
    if (!services.containsKey(name)) {
      services.put(name, Robolectric.buildService((Class<T>) Class.forName(name)).create());
    }
    return (T) services.get(name).get();
  }

  /** Runs the services started so far and the main looper. */
  void pump() throws Exception {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      start(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startIds);
    }
    // Idling afterwards runs main-thread work the services posted, including local broadcasts,
    // which LocalBroadcastManager delivers on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  void await(BooleanSupplier done) throws Exception {
    // At most 1000 rounds of pump plus a 10 ms sleep, so ten seconds or more, after which the test
    // fails if the condition still does not hold.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      pump();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  Intent action(String name, String extra, String value) {
    // For example, action("DOWNLOAD", "FROM_URI", URI) gives action
    // "com.calvetia.ustad.DasadLatif.AudioCache.action.DOWNLOAD" with extra
    // "com.calvetia.ustad.DasadLatif.extra.FROM_URI" set to the URI.
    return new Intent(PKG + "AudioCache.action." + name).putExtra(PKG + "extra." + extra, value);
  }

  File cacheDir() {
    return new File(service.cacheMap.getDirectory());
  }

  void assertStored(String uri) {
    // A stored item is DOWNLOADED and marked cached, and its file lies directly in the cache
    // folder with all 8 × 4096 = 32768 bytes the server sends for an ordinary path.
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
    assertTrue(service.getItem(uri).cached);
    File file = new File(service.getFilePath(uri));
    assertEquals(cacheDir(), file.getParentFile());
    assertEquals(8 * 4096, file.length());
  }

  @Test
  public void downloadIntentAndBoundCallStoreTheFile() throws Exception {
    service.onStartCommand(action("DOWNLOAD", "FROM_URI", URI), 0, 1);
    await(() -> received.contains("DOWNLOADED"));
    assertStored(URI);
    // Without clearing, the next await would pass at once on the first DOWNLOADED broadcast.
    received.clear();
    assertTrue(service.download(BASE + "other.mp3"));
    await(() -> received.contains("DOWNLOADED"));
    assertStored(BASE + "other.mp3");
  }

  @Test
  public void secondDownloadOfStoredFileIsAlreadyInCache() throws Exception {
    service.download(URI);
    await(() -> received.contains("DOWNLOADED"));
    assertTrue(service.download(URI));
    // A stored URI is answered without starting the service again: no intent is queued, yet after
    // pump the ALREADY_IN_CACHE broadcast arrives and the service has left the foreground.
    assertNull(shadowOf(app).getNextStartedService());
    pump();
    assertTrue(received.contains("ALREADY_IN_CACHE"));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void htmlAnswerIsAnErrorAndLeavesNoFile() throws Exception {
    String uri = BASE + "page.html";
    service.download(uri);
    await(() -> received.contains("ERROR"));
    assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
    assertFalse(service.isStored(uri));
    // The cache folder must be empty: the HTML body may not remain as a file.
    assertEquals(0, cacheDir().list().length);
  }

  @Test
  public void stalledDownloadEndsInAnErrorAndTheNextOneRuns() throws Exception {
    // timeoutMillis is static, so it is cut to 300 ms for the 60 s stall and put back to 30000 in
    // finally; the second download, queued behind the stall, must still complete.
    FileDownloader.timeoutMillis = 300;
    try {
      service.download(BASE + "stall.mp3");
      service.download(URI);
      await(() -> received.contains("DOWNLOADED"));
      assertEquals(CacheItem.CacheState.ERROR, service.getItem(BASE + "stall.mp3").state);
      assertStored(URI);
    } finally {
      FileDownloader.timeoutMillis = 30000;
    }
  }

  @Test
  public void cancellingRunningDownloadCancelsIt() throws Exception {
    String uri = BASE + "slow.mp3";
    service.download(uri);
    // The /slow path takes about ten seconds to send, so the download is still running when
    // cancelled; afterwards no partial file may remain.
    await(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
    service.cancelDownload(uri);
    await(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
    assertFalse(service.isStored(uri));
    assertEquals(0, cacheDir().list().length);
  }

  @Test
  public void deleteRemovesFileAndCachedMark() throws Exception {
    service.download(URI);
    await(() -> received.contains("DOWNLOADED"));
    String path = service.getFilePath(URI);
    service.onStartCommand(action("DELETE", "FROM_URI", URI), 0, 2);
    await(() -> received.contains("DELETED"));
    assertFalse(new File(path).exists());
    assertFalse(service.isStored(URI));
  }

  @Test
  public void savedCacheComesBackInNewService() throws Exception {
    service.setCached(URI, true);
    service.setStatus(URI, CacheItem.CacheState.DOWNLOADED);
    service.setProgress(URI, 1234);
    service.onStartCommand(action("SAVE_CACHE", "FILENAME", "job5.dat"), 0, 1);
    await(() -> received.contains("SAVED"));
    // Dropping the registered map makes the new service read job5.dat from storage, as a new
    // process would.
    AudioCacheService.registerCache("job5.dat", null); // as in a new process
    ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
    services.put("second", second);
    AudioCacheService fresh = second.get();
    fresh.onStartCommand(action("LOAD_CACHE", "FILENAME", "job5.dat"), 0, 1);
    // Loading is done once the map is registered under the file name; after switching to it, the
    // new service must show the saved cached mark, state and progress.
    await(() -> AudioCacheService.getCache("job5.dat") != null);
    fresh.switchFile("job5.dat");
    assertTrue(fresh.isStored(URI));
    assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getItem(URI).state);
    assertEquals(1234, fresh.getItem(URI).progress);
  }

  @Test
  public void screenFileIsMergedIntoMainFileOnce() throws Exception {
    AudioCacheMap screenMap = new AudioCacheMap(null);
    screenMap.setCached(URI, true);
    try (OutputStream out = app.openFileOutput("Audio615654_cache.dat", 0)) {
      screenMap.write(out);
    }
    // early.mp3 is tracked before any file is chosen and must survive both the switch to
    // audio_cache.dat and the merge.
    service.setCached(BASE + "early.mp3", true); // tracked before the first file
    service.switchFile("audio_cache.dat");
    service.loadIfPresent("Audio615654_cache.dat");
    // The merge is done when the screen's URI is stored and the screen's file has been removed.
    await(() -> service.isStored(URI) && !app.getFileStreamPath("Audio615654_cache.dat").exists());
    assertTrue(service.isStored(BASE + "early.mp3"));
    assertSame(service.cacheMap, AudioCacheService.getCache("audio_cache.dat"));
    // The second call finds no screen file, so no service intent starts and nothing is merged
    // twice.
    service.loadIfPresent("Audio615654_cache.dat");
    assertNull(shadowOf(app).getNextStartedService());
  }
}
