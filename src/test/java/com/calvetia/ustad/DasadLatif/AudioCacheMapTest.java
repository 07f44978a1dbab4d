/*
 * Checks AudioCacheMap alone: how it names a URI's cache file and resolves that name to a path,
 * and how merge takes another map's items and reports each file it replaces through the listener.
 */
package com.calvetia.ustad.DasadLatif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
  static final String URI = "http://localhost:18080/a/song.mp3?x=1";

  @Test
  public void fileNamesAreOnePerUriAndResolveInTheCacheFolder() {
    AudioCacheMap map = new AudioCacheMap(null);
    // The query is left out of the name: the name for ".../a/song.mp3?x=1" ends in "_song.mp3",
    // yet another path with the same last segment gets a different name.
    String name = map.createFileName(URI);
    assertEquals(name, map.createFileName(URI));
    assertTrue(name.endsWith("_song.mp3"));
    assertNotEquals(name, map.createFileName("http://localhost:18080/b/song.mp3"));
    map.setFileName(URI, name);
    assertEquals(new File(map.getDirectory(), name).getAbsolutePath(), map.getFilePath(URI));
    // the screens look a path up by the item's file name
    assertEquals(map.getFilePath(URI), map.getFilePath(name));
    // A URI the map does not track resolves to an empty string, not null.
    assertEquals("", map.getFilePath("http://localhost:18080/untracked.mp3"));
  }

  @Test
  public void mergeTakesTheOtherItemsAndDeletesReplacedFiles() throws Exception {
    List<String> deleted = new CopyOnWriteArrayList<>();
    AudioCacheMap map = new AudioCacheMap((uri, path, success) -> deleted.add(uri + " " + success));
    File old = new File(map.getDirectory(), "old.mp3");
    old.getParentFile().mkdirs();
    assertTrue(old.createNewFile());
    map.setFileName("u1", "old.mp3");
    map.setCached("u1", true);
    map.setStatus("u2", CacheItem.CacheState.READY);
    AudioCacheMap other = new AudioCacheMap(null);
    other.setFileName("u1", "new.mp3");
    other.setStatus("u3", CacheItem.CacheState.QUEUED);
    map.merge(other);
    assertEquals("new.mp3", map.getItem("u1").fileName);
    // After the merge, u1 holds the other map's item, which was never marked cached, so it no
    // longer counts as stored.
    assertFalse(map.isStored("u1"));
    assertEquals(CacheItem.CacheState.READY, map.getStatus("u2"));
    assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("u3"));
    // Waits up to about five seconds (500 rounds of 10 ms) for the deletion report, running
    // main-looper work each round, so the check holds however the report is delivered.
    for (int i = 0; i < 500 && deleted.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("[u1 true]", deleted.toString());
    assertFalse(old.exists());
  }
}
