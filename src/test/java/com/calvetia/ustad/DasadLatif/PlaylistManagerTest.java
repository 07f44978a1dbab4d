/*
 * Tests the two playlist managers and the Audio615657 screen against a local HttpServer on port
 * 18080 that serves an M3U list and counts requests. Screens only start manager services.
 * runManagers then hands each started intent to the matching manager's onHandleIntent and idles
 * the main looper after each one, which plays the part of the host. Manager broadcasts are
 * collected in order through LocalBroadcastManager by listen. Both managers keep a static current
 * playlist, which setUp resets to null before every test.
 */
package com.calvetia.ustad.DasadLatif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  private static final String M3U = "#EXTM3U\n#EXTINF:120,Song One\nhttp://localhost:18080/one.mp3\n# comment\nsong2.mp3\n";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<Intent>();
  private HttpServer server;
  /**
   * Counts fetches of the M3U, so a later test can tell a load from the saved file apart from a
   * new expansion.
   */
  private int m3uRequests;

  @Before
  public void serveM3u()
    throws Exception
  {
    // A backlog of 0 asks for the system default. The fixed port must match the URLs in M3U and in
    // the remote test entries.
    this.server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
    this.server.createContext("/list.m3u", exchange -> {
      this.m3uRequests++;
      byte[] body = M3U.getBytes(StandardCharsets.UTF_8);
      // The exact body length is sent as the content length before the body is written.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    this.server.start();
    // Both current playlists are static, so without this reset one test's list would carry into
    // the next.
    Audio615654_PlaylistManager.setCurrentPlaylist(null);
    Audio615657_PlaylistManager.setCurrentPlaylist(null);
  }

  @After
  public void stopServer()
  {
    // Stopping with no delay frees port 18080 before the next test binds it again.
    this.server.stop(0);
  }

  // Runs the playlist manager requests the screens started, as the host would, until none are left
  private void runManagers()
  {
    // The two managers are created once per call and reused for every intent in the loop. Intents
    // for any other component are taken from the queue and dropped.
    Audio615654_PlaylistManager manager54 = Robolectric.buildService(Audio615654_PlaylistManager.class).create().get();
    Audio615657_PlaylistManager manager57 = Robolectric.buildService(Audio615657_PlaylistManager.class).create().get();
    // The first idle lets work that the screen posted start its services before the queue is read.
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent = shadowOf(this.app).getNextStartedService(); intent != null; intent = shadowOf(this.app).getNextStartedService())
    {
      String name = intent.getComponent().getClassName();
      if (name.equals(Audio615657_PlaylistManager.class.getName())) {
        manager57.onHandleIntent(intent);
      } else if (name.equals(Audio615654_PlaylistManager.class.getName())) {
        manager54.onHandleIntent(intent);
      }
      // Idling after each intent delivers the broadcasts it caused, and services those broadcasts
      // start join the queue the loop keeps reading.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static List<String> rows(Audio615657 activity)
  {
    RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
    // Measuring and laying out at 1000 by 4000 makes the RecyclerView create its row views;
    // without layout, getChildCount is 0.
    recycler.measure(0, 0);
    recycler.layout(0, 0, 1000, 4000);
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < recycler.getChildCount(); i++) {
      rows.add(((TextView) recycler.getChildAt(i)).getText().toString());
    }
    return rows;
  }

  private void listen(String... actions)
  {
    IntentFilter filter = new IntentFilter();
    // The default category is added so broadcasts that carry it still match, because an intent
    // category missing from the filter would fail the match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String action : actions) {
      filter.addAction(action);
    }
    LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Intents are appended in delivery order, and the tests index into this list by that
        // order.
        PlaylistManagerTest.this.broadcasts.add(intent);
      }
    }, filter);
  }

  @Test
  public void firstStartExpandsTheRemotePlaylistAndSavesIt()
  {
    ScreenServices.register();
    Audio615657 activity = Robolectric.buildActivity(Audio615657.class).setup().get();
    runManagers();

    // The second M3U entry has no #EXTINF line, so it appears under its playlist's title, "Remote
    // Playlist", at index 2 with the resolved URL.
    List<String> expected = List.of("Third Track", "Song One", "Remote Playlist", "Live Stream");
    assertEquals(expected, rows(activity));
    assertEquals("http://localhost:18080/song2.mp3", Audio615657_PlaylistManager.getCurrentPlaylist().getTrackUri(2));
    assertTrue(new File(this.app.getFilesDir(), "Audio615657_playlist.json").exists());
    assertEquals(PlaylistStatus.SAVED, Audio615657_PlaylistManager.readStatus(activity));

    // the player is handed the expanded list
    AudioService player = Robolectric.buildService(AudioService.class).create().get();
    Playlist expanded = Audio615657_PlaylistManager.getCurrentPlaylist();
    // The intent names only the playlist id and index 0. assertSame shows the service reuses the
    // manager's expanded instance rather than a copy.
    player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, expanded.id).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
    assertSame(expanded, player.getPlaylist());
  }

  @Test
  public void laterStartLoadsAFreshFileAndExpandsAStaleOneAgain()
  {
    ScreenServices.register();
    ActivityController<Audio615657> first = Robolectric.buildActivity(Audio615657.class).setup();
    runManagers();
    // Destroying the screen and running the managers again must not fetch the M3U a second time;
    // the count stays 1.
    first.pause().stop().destroy();
    runManagers();
    assertEquals(1, this.m3uRequests);

    listen(Audio615657_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Audio615657_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    ActivityController<Audio615657> fresh = Robolectric.buildActivity(Audio615657.class).setup();
    runManagers();
    // A fresh file is loaded without touching the server, and LOADED is the first broadcast the
    // new screen causes.
    assertEquals(1, this.m3uRequests);
    assertEquals(Audio615657_PlaylistManager.BROADCAST_PLAYLIST_LOADED, this.broadcasts.remove(0).getAction());
    assertEquals(4, rows(fresh.get()).size());
    fresh.pause().stop().destroy();
    runManagers();

    File file = new File(this.app.getFilesDir(), "Audio615657_playlist.json");
    // Backdating the file by 2 * 86400000 ms, which is 48 hours, makes it stale. The next start
    // reports STALE and fetches the M3U again, raising the count to 2.
    file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
    Robolectric.buildActivity(Audio615657.class).setup();
    runManagers();
    assertEquals(PlaylistStatus.STALE.name(), this.broadcasts.get(0).getStringExtra(Audio615657_PlaylistManager.EXTRA_STATUS));
    assertEquals(2, this.m3uRequests);
  }

  @Test
  public void refreshShowsItsSpinnerUntilExpandedOrFailed()
  {
    ScreenServices.register();
    Audio615657 activity = Robolectric.buildActivity(Audio615657.class).setup().get();
    runManagers();
    MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

    // Selecting refresh expands the item's action view at once, and it stays expanded until the
    // managers have run.
    activity.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    runManagers();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(PlaylistStatus.SAVED, Audio615657_PlaylistManager.readStatus(activity));

    // With the server down, the spinner still collapses, and the saved status becomes
    // ERROR_EXPANDING.
    this.server.stop(0);
    activity.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    runManagers();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio615657_PlaylistManager.readStatus(activity));
  }

  @Test
  public void audio615654ManagerExpandsSavesAndLoadsOnItsOwnIntents()
  {
    listen(Audio615654_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Audio615654_PlaylistManager.BROADCAST_PLAYLIST_SAVED, Audio615654_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this.app);
    // The builder's path becomes the playlist id, as the assertion on loaded.id shows.
    builder.path = "Audio615654/playlist";
    Audio615654_PlaylistManager.setCurrentPlaylist(builder.build());
    Intent expand = new Intent(Audio615654_PlaylistManager.ACTION_EXPAND, null, this.app, Audio615654_PlaylistManager.class);
    expand.putExtra(Audio615654_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio615657_track_files);
    expand.putExtra(Audio615654_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio615657_track_titles);
    expand.putExtra(Audio615654_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio615657_track_descriptions);
    expand.putExtra(Audio615654_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio615657_track_types);
    expand.putExtra(Audio615654_PlaylistManager.EXTRA_FILENAME, "Audio615654_playlist.json");
    expand.putExtra(Audio615654_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    // The expand and load intents are started in this order, and runManagers handles them in the
    // same order. That gives the broadcasts EXPANDED, SAVED and then LOADED, and the load reads
    // the file the expand just saved.
    this.app.startService(expand);
    this.app.startService(Audio615654_PlaylistManager.createLoadIntent(this.app, "Audio615654_playlist.json"));
    runManagers();

    assertEquals(Audio615654_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, this.broadcasts.get(0).getAction());
    assertEquals(Audio615654_PlaylistManager.BROADCAST_PLAYLIST_SAVED, this.broadcasts.get(1).getAction());
    assertEquals(Audio615654_PlaylistManager.BROADCAST_PLAYLIST_LOADED, this.broadcasts.get(2).getAction());
    Playlist loaded = Audio615654_PlaylistManager.getCurrentPlaylist();
    assertEquals("Audio615654/playlist", loaded.id);
    // Built from the Audio615657 resource arrays: index 1 comes from the M3U's titled entry, and
    // index 3 is a live stream.
    assertEquals("Song One", loaded.getItem(1).title);
    assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(3).type);
  }

  @Test
  public void managersReportTheirErrorPaths()
  {
    listen(Audio615657_PlaylistManager.BROADCAST_ERROR);
    Audio615657_PlaylistManager manager = Robolectric.buildService(Audio615657_PlaylistManager.class).create().get();
    // A load with an empty file name broadcasts ERROR_LOADING, and an expand with no extras
    // broadcasts ERROR_EXPANDING. The cancel goes through onStartCommand rather than
    // onHandleIntent, and the load after it broadcasts CANCELLED_LOADING. That makes exactly three
    // broadcasts.
    manager.onHandleIntent(Audio615657_PlaylistManager.createLoadIntent(this.app, ""));
    manager.onHandleIntent(new Intent(Audio615657_PlaylistManager.ACTION_EXPAND, null, this.app, Audio615657_PlaylistManager.class));
    manager.onStartCommand(new Intent(Audio615657_PlaylistManager.ACTION_CANCEL, null, this.app, Audio615657_PlaylistManager.class), 0, 1);
    manager.onHandleIntent(Audio615657_PlaylistManager.createLoadIntent(this.app, "Audio615657_playlist.json"));
    shadowOf(Looper.getMainLooper()).idle();

    String[] statuses = { "ERROR_LOADING", "ERROR_EXPANDING", "CANCELLED_LOADING" };
    assertEquals(statuses.length, this.broadcasts.size());
    for (int i = 0; i < statuses.length; i++) {
      assertEquals(statuses[i], this.broadcasts.get(i).getStringExtra(Audio615657_PlaylistManager.EXTRA_STATUS));
    }
  }

  @Test
  public void remotePlaylistsAreParsedAndAFailedOneIsLeftOut()
    throws Exception
  {
    // Entries are ordered by their number, not by line order, so File1 becomes index 0 even though
    // it appears second. Because no Title1 line exists, its title is "".
    List<AudioItem> pls = Playlist.PlaylistBuilder.parsePls("[playlist]\nFile2=http://h/b.mp3\nTitle2=Bee\nFile1=http://h/a.mp3\nNumberOfEntries=2\n", "d");
    assertEquals("http://h/a.mp3", pls.get(0).uri);
    assertEquals("", pls.get(0).title);
    assertEquals("Bee", pls.get(1).title);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
    // The .pls path is not served and that entry is left out. The M3U expands to "Song One" and an
    // untitled entry that takes the title "List", and the asset follows, giving 3 items.
    String[] files = { "http://localhost:18080/missing.pls", "http://localhost:18080/list.m3u", "track3.wav" };
    Playlist playlist = builder.withTracks(files, new String[] { "a", "List", "c" }, new String[] { "", "", "" }, new String[] { "REMOTE", "REMOTE", "ASSET" }).build();
    assertEquals(3, playlist.size());
    assertEquals("Song One", playlist.getItem(0).title);
    assertEquals("List", playlist.getItem(1).title);
    assertFalse(builder.isRunning());

    this.server.stop(0);
    // With the server stopped, building the same three files, with the files passed as titles and
    // descriptions, returns null.
    assertNull(new Playlist.PlaylistBuilder("id", "name").withTracks(files, files, files, new String[] { "REMOTE", "REMOTE", "ASSET" }).build());
  }
}
