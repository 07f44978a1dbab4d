/*
 * Runs each of the two player screens against the shared AudioService and checks what the user
 * sees and what the service does: playing a tapped track, pausing, seeking, next and previous,
 * stop, shuffle and repeat, sharing, and a track that fails to prepare. setUp registers media info
 * for every track and builds the screen; each test then acts on views or menu items and calls run,
 * which hands the started intents to the services and lets the main looper catch up.
 */
package com.calvetia.ustad.DasadLatif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Both player screens drive a real AudioService; the media player is Robolectric's stand-in
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackScreenTest
{
  static final String REMOTE = "http://localhost:18080/remote.mp3";
  static final String LIVE = "http://localhost:18080/live";

  /**
   * Audio615654 starts with First Track and Second Track, with its remote track at index 2;
   * Audio615657 uses the list saved in setUp, where Remote Track sits at index 1.
   */
  @Parameters(name = "{0}")
  public static List<Object[]> screens()
  {
    // screen, its first two track titles, the index of its remote track
    return Arrays.asList(new Object[][] {
      { Audio615654.class, "First Track", "Second Track", 2 },
      { Audio615657.class, "Third Track", "Remote Track", 1 } });
  }

  private final Class<? extends Activity> screenClass;
  private final String firstTitle;
  private final String secondTitle;
  private final int remoteIndex;
  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;
  private Activity screen;
  private int startId;

  public PlaybackScreenTest(Class<? extends Activity> screenClass, String firstTitle, String secondTitle, int remoteIndex)
  {
    this.screenClass = screenClass;
    this.firstTitle = firstTitle;
    this.secondTitle = secondTitle;
    this.remoteIndex = remoteIndex;
  }

  @Before
  public void setUp() throws IOException
  {
    // Every track lasts 60000 ms, shown as "1:00" by TimeFormatter and used as the seek bar's
    // maximum.
    registerTracks(60000);
    this.service = ScreenServices.register().audioService;
    if (this.screenClass == Audio615657.class)
    {
      // Audio615657's list as its playlist manager saved it after expanding list.m3u
      Playlist saved = new Playlist("Audio615657/playlist_1051038_893052_615657", null, Arrays.asList(
        new AudioItem("track3.wav", "Third Track", "", AudioItem.TrackType.ASSET),
        new AudioItem(REMOTE, "Remote Track", "", AudioItem.TrackType.REMOTE),
        new AudioItem(LIVE, "Live Stream", "", AudioItem.TrackType.LIVE_STREAM)));
      saved.ownerClassName = Audio615657.class.getName();
      // Saved before the screen is built, so it is already in place when the screen starts.
      new Playlist.PlaylistLoader(saved).save(this.app, "Audio615657_playlist.json");
    }
    this.screen = Robolectric.buildActivity(this.screenClass).setup().get();
    run();
  }

  @After
  public void tearDown()
  {
    // Clears the registered media info and the descriptor transform so neither carries into the
    // next test.
    DataSource.reset();
  }

  // Media info for every track: assets are told apart by their offset in the package
  static void registerTracks(int duration) throws IOException
  {
    // Each asset's descriptor maps to "asset@" plus its offset in the package, giving each of the
    // three assets its own data-source key; each is registered with zero preparation delay.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    for (String name : new String[] { "track1.wav", "track2.wav", "track3.wav" })
    {
      AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(name);
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), new MediaInfo(duration, 0));
      fd.close();
    }
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(duration, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(duration, 0));
  }

  // Delivers the intents the screen started to the services, as the system would
  private void run()
  {
    // Idling first runs work the last action posted, which may start further services.
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent = shadowOf(this.app).getNextStartedService(); intent != null; intent = shadowOf(this.app).getNextStartedService())
    {
      String target = intent.getComponent().getClassName();
      // AudioService intents go to the one service from setUp with rising start ids;
      // playlist-manager intents run synchronously on a new IntentService instance; intents for
      // any other service are dropped.
      if (target.equals(AudioService.class.getName())) {
        this.service.onStartCommand(intent, 0, ++this.startId);
      } else if (target.equals(Audio615657_PlaylistManager.class.getName())) {
        Robolectric.buildIntentService(Audio615657_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
      }
      // Handling one intent can post main-thread work or start another service, which the loop
      // then picks up.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private void tap(int index)
  {
    RecyclerView list = (RecyclerView) this.screen.findViewById(R.id.recycler);
    list.findViewHolderForAdapterPosition(index).itemView.performClick();
    run();
  }

  private void click(int id)
  {
    this.screen.findViewById(id).performClick();
    run();
  }

  private void menu(int id)
  {
    shadowOf(this.screen).clickMenuItem(id);
    run();
  }

  private void playFor(long ms)
  {
    // Moves the main looper's clock forward, e.g. by 3500 ms, after which the screen must show
    // "0:03".
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    run();
  }

  private String text(int id)
  {
    return ((TextView) this.screen.findViewById(id)).getText().toString();
  }

  private int visibility(int id)
  {
    return this.screen.findViewById(id).getVisibility();
  }

  @Test
  public void tappedTrackPlaysWithItsTitleAndTime()
  {
    tap(0);

    assertTrue(this.service.isPlaying());
    assertEquals(this.firstTitle, text(R.id.track_title));
    assertEquals("1:00", text(R.id.time_total));
    assertEquals(60000, ((SeekBar) this.screen.findViewById(R.id.seekbar)).getMax());
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals(View.GONE, visibility(R.id.play));
    Notification notification = shadowOf(this.service).getLastForegroundNotification();
    // The notification's content intent must reopen this same screen and mark that it came from
    // the notification.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(this.screenClass.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));
  }

  @Test
  public void pauseBlinksPlayResumesAndDragSeeks()
  {
    tap(0);
    click(R.id.pause);
    assertTrue(this.service.isPaused());
    assertEquals(View.VISIBLE, visibility(R.id.play));
    // While paused the current time is INVISIBLE rather than GONE, so it keeps its place in the
    // layout.
    assertEquals(View.INVISIBLE, visibility(R.id.time_current));

    click(R.id.play);
    assertTrue(this.service.isPlaying());
    assertEquals(View.VISIBLE, visibility(R.id.pause));
    assertEquals(View.VISIBLE, visibility(R.id.time_current));

    SeekBar seekBar = (SeekBar) this.screen.findViewById(R.id.seekbar);
    // fromUser true acts as a drag to 30000 ms; position and progress are compared in whole
    // seconds, so a few milliseconds either way do not matter.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    run();
    assertEquals(30, this.service.getPosition() / 1000);
    assertEquals(30, seekBar.getProgress() / 1000);
    assertEquals("0:30", text(R.id.time_current));
  }

  @Test
  public void nextAndPreviousMoveThroughTheList()
  {
    // With nothing played yet, next leaves the service stopped at index 0, whose row is drawn in
    // bold.
    click(R.id.next);
    RecyclerView list = (RecyclerView) this.screen.findViewById(R.id.recycler);
    assertTrue(this.service.isStopped());
    assertEquals(0, this.service.getPlaylist().getCurrentIndex());
    assertEquals(Typeface.BOLD, ((TextView) list.getChildAt(0)).getTypeface().getStyle());

    tap(0);
    click(R.id.next);
    assertTrue(this.service.isPlaying());
    assertEquals(this.secondTitle, text(R.id.track_title));
    click(R.id.prev);
    assertEquals(this.firstTitle, this.service.getCurrentItem().title);
    assertEquals(this.firstTitle, text(R.id.track_title));
  }

  @Test
  public void stopFromTheMenuResetsTheControls()
  {
    tap(0);
    playFor(3500);
    assertEquals("0:03", text(R.id.time_current));

    menu(R.id.stop);
    assertTrue(this.service.isStopped());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(0, ((SeekBar) this.screen.findViewById(R.id.seekbar)).getProgress());
    assertEquals(View.VISIBLE, visibility(R.id.play));
  }

  @Test
  public void shuffleAndRepeatChosenInTheScreenDecideTheNextTrack()
  {
    click(R.id.indicator_shuffle);
    click(R.id.indicator_repeat);
    click(R.id.indicator_repeat);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.service.getRepeatMode());

    tap(0);
    Playlist playlist = this.service.getPlaylist();
    int expected = 1;
    // Reshuffles until advancing from index 0 at the end of a track gives an index other than 1,
    // so the check below can tell the shuffled order from the plain one.
    while (expected == 1)
    {
      // an order whose next track is not the sequential one
      playlist.setCurrentIndex(0);
      playlist.shuffle();
      expected = playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
    }
    // Back at index 0, playing the full 60000 ms ends the track, and the service must move to the
    // index found above.
    playlist.setCurrentIndex(0);
    playFor(60000);
    assertEquals(expected, playlist.getCurrentIndex());
    assertEquals(playlist.getItem(expected).title, this.service.getNowPlayingText());
    assertTrue(this.service.isPlaying());
  }

  @Test
  public void shareTellsWhatPlays()
  {
    String appName = this.app.getString(R.string.app_name);
    menu(R.id.share);
    // With nothing played, the text is only "Listening to " plus the app name.
    assertEquals("Listening to " + appName, shadowOf(this.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    tap(this.remoteIndex);
    menu(R.id.share);
    Intent share = shadowOf(this.screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Remote Track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

    // The context-menu item built here, group 4 with id 0, must share the first track's title, not
    // the playing remote one.
    RoboMenuItem item = new RoboMenuItem(0);
    item.setGroupId(4);
    this.screen.onContextItemSelected(item);
    assertEquals("Listening to " + this.firstTitle, shadowOf(this.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    menu(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackThatCannotBePreparedShowsTheError()
  {
    // Preparing REMOTE now throws this IOException, so tapping it must leave the service stopped
    // and show the error text where the title goes.
    ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("connection refused"));
    tap(this.remoteIndex);

    assertTrue(this.service.isStopped());
    assertEquals("Unable to play Remote Track", text(R.id.track_title));
  }
}
