/*
 * Tests the track info dialog of both audio screens and the StreamMetadataTask that reads a
 * Shoutcast status page. A local HttpServer answers /7.html with the text held in page, counts
 * requests in hits and can hold each answer on gate, so each test controls what the live stream
 * reports and when. Tags for asset and remote tracks are fed to the shadow MediaMetadataRetriever
 * under the same source string the screens hand it. The helpers open the context menu's track info
 * entry, then run the main looper until an AlertDialog shows, and read its six fields.
 */
package com.calvetia.ustad.DasadLatif;

import static android.media.MediaMetadataRetriever.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Issue 5: the "Track info" dialog of both screens, and the Shoutcast 7.html rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
  private static final String LIVE = "http://localhost:18080/live";
  /**
   * Status lines in the dialog are joined with the platform separator, so expected texts are built
   * with it too.
   */
  private static final String NL = System.getProperty("line.separator");
  private HttpServer server;
  private volatile String page; // served as /7.html; null: 404
  private volatile CountDownLatch gate; // holds the answer while set
  /**
   * Counts /7.html requests; tests reset it to check how many fetches one action causes.
   */
  private final AtomicInteger hits = new AtomicInteger();

  @Before
  public void setUp() throws Exception
  {
    // The port is fixed and must match LIVE and the stream URLs in the playlists.
    server = HttpServer.create(new InetSocketAddress(18080), 0);
    server.createContext("/7.html", exchange -> {
      hits.incrementAndGet();
      try
      {
        // Waits at most five seconds, so a test can cancel the task while the request is pending;
        // after the timeout the page is served anyway.
        if (gate != null) gate.await(5, TimeUnit.SECONDS);
      }
      catch (InterruptedException e)
      {
        throw new RuntimeException(e);
      }
      byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
      // A length of -1 sends the 404 with no body; a 200 declares the exact byte length.
      exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    ScreenServices.register();
    // An asset fd is known by its offset inside the app package.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
  }

  @After
  public void tearDown()
  {
    // Stopping with no delay frees the port for the next test's setUp.
    server.stop(0);
  }

  @Test
  public void assetTrack_showsItsTagsAndHidesEmptyOnes() throws Exception
  {
    tag(asset("track1.wav"), "Song One", "Artist A", null, "1999");
    Dialog d = trackInfo(Robolectric.buildActivity(Audio615654.class).setup().get(), 0);
    // The album tag is null, so its field is hidden; the Shoutcast field is hidden for a
    // non-stream track.
    assertEquals(asList("Song One", "Artist A", null, "1999", null, "The first asset track"), fields(d));

    // Audio615657 keeps the playlist's title and shows the other tags.
    tag(asset("track3.wav"), "Tag Title", "Artist B", "Album B", null);
    d = trackInfo(open615657(), 0);
    assertEquals(asList("Third Track", "Artist B", "Album B", null, null, "An asset track"), fields(d));
  }

  @Test
  public void remoteTrack_readsTagsFromItsUrl_untaggedTitleFallsBackToPlaylist() throws Exception
  {
    // With no title tag, the dialog shows the playlist title "Remote Track" while the other tags
    // come from the URL.
    tag("http://localhost:18080/remote.mp3", null, "Remote Artist", "Remote Album", "2001");
    Dialog d = trackInfo(Robolectric.buildActivity(Audio615654.class).setup().get(), 2);
    assertEquals(asList("Remote Track", "Remote Artist", "Remote Album", "2001", null, "A track served over HTTP"), fields(d));
  }

  @Test
  public void liveStream_showsCurrentSongAndServerStatus() throws Exception
  {
    // Fields in page order: 5 current listeners, status 1, peak 20, max 100, 4 unique, bitrate
    // 128, then the song title, which keeps its commas.
    page = "<html><body>5,1,20,100,4,128,Song, with commas</body></html>";
    Dialog d = trackInfo(open615657(), 2);
    String status = String.join(NL, "Server is online", "Listeners: 5 (4 unique)", "Peak listeners: 20", "Max listeners: 100", "Bitrate: 128 kbps");
    assertEquals(asList("Live Stream" + NL + NL + "Song, with commas", null, null, null, status, "A Shoutcast live stream"), fields(d));
  }

  @Test
  public void badStatusPage_showsPlainInfo_andIsNotAskedAgain() throws Exception
  {
    List<Object> plain = asList("Live Stream", null, null, null, null, "A Shoutcast live stream");
    // Audio615654 with a missing page (no answer), Audio615657 with an unreadable one.
    Activity[] screens = { Robolectric.buildActivity(Audio615654.class).setup().get(), open615657() };
    String[] pages = { null, "<body>offline</body>" };
    int[] tracks = { 3, 2 };
    // Screen i opens track tracks[i] while the server serves pages[i].
    for (int i = 0; i < 2; i++)
    {
      page = pages[i];
      hits.set(0);
      Dialog d = trackInfo(screens[i], tracks[i]);
      assertEquals(plain, fields(d));
      d.dismiss();
      screens[i].removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
      assertEquals(plain, fields(trackInfo(screens[i], tracks[i])));
      // One hit after two openings shows that the failed answer is remembered and the second
      // dialog is built without asking the server again.
      assertEquals(1, hits.get());
    }
  }

  @Test
  public void cancellingProgress_stopsTask_noInfoDialog() throws Exception
  {
    page = "<body>5,1,20,100,4,128,Song</body>";
    gate = new CountDownLatch(1);
    Audio615654 activity = Robolectric.buildActivity(Audio615654.class).setup().get();
    // Track 3 is the live stream on this screen, as in the test above, so selecting it starts a
    // status fetch.
    activity.onContextItemSelected(menuItem(3));
    // Polls for up to five seconds until the server has the request, so the task is known to be
    // held on gate before cancelling.
    for (int i = 0; i < 500 && hits.get() == 0; i++) Thread.sleep(10);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog);
    // Kept before cancelling so the task can still be checked after the activity clears its field.
    MetadataTask task = activity.metadataTask;
    progress.cancel();
    idle();
    gate.countDown();
    // After the gate opens the server answers; the pause gives the task time to finish, so a late
    // result would show an info dialog.
    Thread.sleep(500);
    idle();
    assertTrue(task.isCancelled());
    assertNull(activity.metadataTask);
    for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof AlertDialog);
  }

  @Test
  public void infoDialog_survivesRotation() throws Exception
  {
    tag(asset("track1.wav"), "Song One", null, "Album A", null);
    ActivityController<Audio615654> controller = Robolectric.buildActivity(Audio615654.class).setup();
    trackInfo(controller.get(), 0);
    // recreate destroys and rebuilds the activity; showingTrackInfo must survive through the saved
    // state.
    Audio615654 rotated = controller.recreate().get();
    assertTrue(rotated.showingTrackInfo);
    // Robolectric does not restore managed dialogs; show dialog 2 again as Activity.restoreManagedDialogs does.
    rotated.showDialog(2);
    Dialog d = waitForInfo();
    assertSame(rotated, d.getOwnerActivity());
    assertEquals(asList("Song One", null, "Album A", null, null, "The first asset track"), fields(d));
  }

  @Test
  public void statusPage_sevenFieldsInPageOrder_songTitleKeepsItsCommas() throws Exception
  {
    // Upper-case tags check that the body is found regardless of case, and the title "A, B,C"
    // keeps everything after the sixth comma.
    page = "<HTML><BODY>3,0,9,50,2,64,A, B,C</BODY></HTML>";
    List<Object> calls = fetch(LIVE + ";stream.nsv");
    assertEquals(1, calls.size());
    TrackMetadata m = (TrackMetadata) calls.get(0);
    assertEquals(asList(3, 0, 9, 50, 2, 64, "A, B,C"),
      asList(m.currentListeners, m.status, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate, m.getSongTitle()));
  }

  @Test
  public void statusPage_errorsThenEmptyResult() throws Exception
  {
    // A page with no body, one with only six fields and one with a non-numeric status are each
    // reported as error -3, then as an empty result.
    for (String bad : new String[] { "no body", "<body>1,1,2,3,1,128</body>", "<body>1,on,2,3,1,128,Song</body>" })
    {
      page = bad;
      assertEquals(asList(LIVE + " -3", TrackMetadata.empty()), fetch(LIVE));
    }
    // A 404 and a refused connection after the server stops both give -1 before the empty result.
    page = null;
    assertEquals(asList(LIVE + " -1", TrackMetadata.empty()), fetch(LIVE));
    server.stop(0);
    assertEquals(asList(LIVE + " -1", TrackMetadata.empty()), fetch(LIVE));
  }

  private static String asset(String name) throws Exception
  {
    // The key is built from the asset's start offset, the same form the transform in setUp gives
    // the screens' file descriptors.
    try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(name))
    {
      return "asset@" + afd.getStartOffset();
    }
  }

  /**
   * A null value is recorded as well, so that tag reads as absent and its field stays hidden.
   */
  private static void tag(String source, String title, String artist, String album, String year)
  {
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
  }

  /** Audio615657 with the playlist its manager answers with (the resource tracks). */
  private static Audio615657 open615657()
  {
    Audio615657 activity = Robolectric.buildActivity(Audio615657.class).setup().get();
    // The playlist is set straight on the manager and announced by broadcast, as a finished load
    // would be.
    Audio615657_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(activity).fromResources(activity,
      R.array.Audio615657_track_files, R.array.Audio615657_track_titles, R.array.Audio615657_track_descriptions,
      R.array.Audio615657_track_types).build());
    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Audio615657_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
    // Delivers the broadcast so the screen shows the playlist before the caller selects a track.
    idle();
    return activity;
  }

  private static RoboMenuItem menuItem(int track)
  {
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(6);
    return item;
  }

  /** The context menu's "Track info" of a track, then the info dialog. */
  private static Dialog trackInfo(Activity activity, int track) throws InterruptedException
  {
    activity.onContextItemSelected(menuItem(track));
    return waitForInfo();
  }

  private static Dialog waitForInfo() throws InterruptedException
  {
    // Up to 500 rounds of 10 ms, about five seconds, before failing.
    for (int i = 0; i < 500; i++)
    {
      idle();
      Dialog d = ShadowDialog.getLatestDialog();
      // Only a showing support AlertDialog counts, so a ProgressDialog shown while a fetch runs is
      // skipped.
      if ((d instanceof AlertDialog) && d.isShowing()) return d;
      Thread.sleep(10);
    }
    throw new AssertionError("no track info dialog");
  }

  /** Title, artist, album, year, shoutcast, description; null when hidden. */
  private static List<Object> fields(Dialog d)
  {
    List<Object> texts = new ArrayList<>();
    for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text })
    {
      TextView view = (TextView) d.findViewById(id);
      // A hidden field is returned as null, so expected lists show both text and visibility.
      texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
    }
    return texts;
  }

  /** Runs a StreamMetadataTask; the listener's calls in order. */
  private static List<Object> fetch(String url) throws InterruptedException
  {
    List<Object> calls = new ArrayList<>();
    new StreamMetadataTask(new StreamMetadataTask.ResultListener()
    {
      @Override
      public void onResult(TrackMetadata metadata)
      {
        calls.add(metadata);
      }

      @Override
      public void onError(String url, int statusCode)
      {
        calls.add(url + " " + statusCode);
      }
    }).execute(url);
    // Errors are reported first and the empty result follows, so waiting for a TrackMetadata at
    // the end collects every call.
    for (int i = 0; i < 500 && !(calls.size() > 0 && calls.get(calls.size() - 1) instanceof TrackMetadata); i++)
    {
      Thread.sleep(10);
      idle();
    }
    return calls;
  }

  private static void idle()
  {
    // Runs queued main-looper work, where task results and local broadcasts are delivered.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
