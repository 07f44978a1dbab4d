/*
 * Drives AudioService by calling onStartCommand directly and moving Robolectric's main looper to
 * stand in for playback time. setUp registers the test tracks and builds a three-item playlist of
 * two assets and one remote track. The first test shows how the end of a track is handled under
 * each repeat mode. The second test resolves a playlist by its id in two ways: from the static
 * table of loaded lists, or, when that table is empty, by firing the load PendingIntent carried in
 * the play intent and running the playlist manager that receives it.
 */
package com.calvetia.ustad.DasadLatif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

// AudioService driven by its intents alone: what follows a track's end, and playlists named by id
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest
{
  /**
   * Action and extra names are this prefix plus a suffix, and the tests only pass if they match
   * what the service expects.
   */
  private static final String PREFIX = "com.calvetia.ustad.DasadLatif.";
  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;
  private Playlist playlist;
  /**
   * Incremented before each start so every onStartCommand gets a new id, as the system would hand
   * out.
   */
  private int startId;

  @Before
  public void setUp() throws IOException
  {
    // Runs before the service is created, with the same 1000 that playToTheEnd later idles for.
    PlaybackScreenTest.registerTracks(1000);
    this.service = Robolectric.buildService(AudioService.class).create().get();
    // Index 2 is the only remote item, so starting at index 1 and reaching its end moves playback
    // onto the streaming track.
    this.playlist = new Playlist("kept", "Kept", Arrays.asList(
      new AudioItem("track1.wav", "One", "", AudioItem.TrackType.ASSET),
      new AudioItem("track2.wav", "Two", "", AudioItem.TrackType.ASSET),
      new AudioItem(PlaybackScreenTest.REMOTE, "Three", "", AudioItem.TrackType.REMOTE)));
  }

  @After
  public void tearDown()
  {
    // Clears the data sources registered for this test so the next setUp registers from scratch.
    DataSource.reset();
  }

  private Intent play(int index)
  {
    Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, this.app, AudioService.class);
    // Builds an explicit PLAY intent for the service that names only a track index; callers add
    // playlist extras where needed.
    return intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
  }

  private void start(AudioService target, Intent intent)
  {
    target.onStartCommand(intent, 0, ++this.startId);
    // Idling runs whatever the start posted to the main looper, so the assertions that follow see
    // its effects.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void playToTheEnd()
  {
    // Moves the looper clock forward 1000 ms, which in these tests is enough for the current track
    // to end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
  }

  @Test
  public void trackEndFollowsTheRepeatMode()
  {
    // With repeat off, index 1 ends and becomes index 2 ("Three", streaming). When that last track
    // ends, the service stops and reports position -1.
    this.service.setPlaylist(this.playlist);
    start(this.service, play(1));
    playToTheEnd();
    assertEquals("Three", this.service.getNowPlayingText());
    assertTrue(this.service.isPlaying());
    assertTrue(this.service.isStreaming());
    playToTheEnd();
    assertTrue(this.service.isStopped());
    assertEquals(-1, this.service.getPosition());

    // ONE_TRACK: when index 1 ends, index 1 plays again instead of moving on.
    this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    start(this.service, play(1));
    playToTheEnd();
    assertEquals(1, this.playlist.getCurrentIndex());
    assertTrue(this.service.isPlaying());

    // ALL_TRACKS: when the last index, 2, ends, playback wraps to index 0, "One".
    this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    start(this.service, play(2));
    playToTheEnd();
    assertEquals(0, this.playlist.getCurrentIndex());
    assertEquals("One", this.service.getNowPlayingText());
    assertTrue(this.service.isPlaying());
  }

  @Test
  public void playNamingAPlaylistFindsTheLoadedOneOrHasItLoaded() throws IOException
  {
    // The play intent names playlist "kept", the manager's action prefix and the title "Two". It
    // also carries a PendingIntent that wraps the manager's load intent for kept.json.
    String manager = Audio615654_PlaylistManager.getActionPrefix();
    Intent load = Audio615654_PlaylistManager.createLoadIntent(this.app, "kept.json");
    Intent intent = play(1).putExtra(PREFIX + "extra.PLAYLIST_ID", "kept").putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", manager)
      .putExtra(PREFIX + "extra.TITLE", "Two").putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.app, 1, load, 0));
    // Registering the list as loaded lets the first start find "kept" by id without going through
    // the manager.
    AudioService.onPlaylistLoaded(this.playlist);
    start(this.service, intent);
    assertEquals(this.playlist, this.service.getPlaylist());
    assertEquals("Two", this.service.getNowPlayingText());
    assertTrue(this.service.isPlaying());

    // in a new process no list is loaded yet: the service asks the playlist manager to load it
    ReflectionHelpers.<Map<?, ?>>getStaticField(AudioService.class, "loadedPlaylists").clear();
    // Saving kept.json gives the manager's load intent a file to read.
    new Playlist.PlaylistLoader(this.playlist).save(this.app, "kept.json");
    AudioService other = Robolectric.buildService(AudioService.class).create().get();
    start(other, intent);
    // No list exists yet, so the start sends the load request and does not play.
    assertNull(other.getPlaylist());
    Intent sent = shadowOf(this.app).getNextStartedService();
    assertEquals(Audio615654_PlaylistManager.ACTION_LOAD, sent.getAction());

    // Runs the manager on the load intent it was sent. After idling, the second service has "kept"
    // and plays index 1, titled "Two".
    Robolectric.buildIntentService(Audio615654_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("kept", other.getPlaylist().id);
    assertEquals("Two", other.getCurrentItem().title);
    assertTrue(other.isPlaying());
  }
}
