/*
 * Checks that opening the Audio615654 screen, with the services registered, clears the cached mark
 * of a tracked file missing on disk but keeps the one whose file exists.
 */
package com.calvetia.ustad.DasadLatif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheScreenTest {
  @Test
  public void boundScreenMarksVanishedFileNotCached() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AudioCacheService service = ScreenServices.register().cacheService;
    String vanished = "http://localhost:18080/remote.mp3";
    String present = "http://localhost:18080/live";
    AudioCacheMap map = new AudioCacheMap(null);
    for (String uri : new String[] {vanished, present}) {
      map.setFileName(uri, map.createFileName(uri));
      map.setCached(uri, true);
    }
    File file = new File(map.getFilePath(present));
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    AudioCacheService.registerCache("audio_cache.dat", map);

    Robolectric.buildActivity(Audio615654.class).setup();
    // Polls up to about five seconds, idling the main looper, until the screen's check has cleared
    // the mark.
    for (int i = 0; i < 500 && service.isStored(vanished); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertFalse(service.isStored(vanished));
    assertTrue(service.isStored(present));
  }
}
