/*
 * Robolectric tests that start each of the two audio screens and check what they show or request
 * right after launch. Each test first calls ScreenServices.register so the screens can bind their
 * services, then builds the activity with setup, which carries it to the resumed state. The first
 * test then clicks the shuffle and repeat indicators and reads back the latest toast and the saved
 * preference after each click. The second test drains the started-service queue to find the
 * playlist load request.
 */
package com.calvetia.ustad.DasadLatif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenLaunchTest
{
  @Test
  public void audio615654OpensWithItsTracksAndSwitchesModes()
  {
    ScreenServices.register();
    Audio615654 activity = Robolectric.buildActivity(Audio615654.class).setup().get();

    assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
    RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
    String[] titles = activity.getResources().getStringArray(R.array.Audio615654_track_titles);
    // The adapter must hold exactly one row per title in the resource array, and each row is read
    // directly as a TextView at the same index.
    assertEquals(titles.length, recycler.getAdapter().getItemCount());
    for (int i = 0; i < titles.length; i++) {
      assertEquals(titles[i], ((TextView) recycler.getChildAt(i)).getText().toString());
    }
    assertEquals("no track", text(activity, R.id.track_title));
    assertEquals("0:00", text(activity, R.id.time_current));
    assertEquals("0:00", text(activity, R.id.time_total));

    // The clicks persist their modes into this preferences file, so reading it after each click
    // checks what was saved, not only what was toasted.
    SharedPreferences modes = activity.getSharedPreferences("com.calvetia.ustad.DasadLatif.AudioActivity", 0);
    activity.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));

    // Each click advances repeat by one step from its start state, so the toasts and the stored
    // modes must follow the same order: ONE_TRACK, ALL_TRACKS, OFF.
    String[] toasts = { "Repeating current song", "Repeating all songs", "Repeat is off" };
    String[] repeatModes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
    for (int i = 0; i < toasts.length; i++)
    {
      activity.findViewById(R.id.indicator_repeat).performClick();
      assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
      assertEquals(repeatModes[i], modes.getString("REPEAT_MODE", null));
    }
  }

  @Test
  public void audio615657OpensAndAsksForItsSavedPlaylist()
  {
    ScreenServices.register();
    Audio615657 activity = Robolectric.buildActivity(Audio615657.class).setup().get();

    Intent load = null;
    // getNextStartedService removes each intent it returns, so the loop visits every started
    // service once and keeps the last one with the load action.
    for (Intent intent = shadowOf(activity).getNextStartedService(); intent != null; intent = shadowOf(activity).getNextStartedService()) {
      if (Audio615657_PlaylistManager.ACTION_LOAD.equals(intent.getAction())) {
        load = intent;
      }
    }
    assertNotNull(load);
    assertEquals(Audio615657_PlaylistManager.class.getName(), load.getComponent().getClassName());
    assertEquals("Audio615657_playlist.json", load.getStringExtra(Audio615657_PlaylistManager.EXTRA_FILENAME));
  }

  /**
   * Reads the current text of a TextView on the Audio615654 screen.
   */
  private static String text(Audio615654 activity, int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
