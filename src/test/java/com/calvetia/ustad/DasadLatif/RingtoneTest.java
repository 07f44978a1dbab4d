/*
 * Tests setting a track as ringtone, notification or alarm from a screen's context menu through
 * SetRingtoneService. MediaStoreProvider is registered under the media store authority so each
 * copy's row and flags can be read back. Each test selects an item obtained through menuItem,
 * takes the SetRingtoneService intent from the started services with ringtoneIntent, and runs it
 * with run to get the action it broadcast. setUp mounts external storage and grants the storage
 * permission, and tests turn these and the write-settings app op on or off.
 */
package com.calvetia.ustad.DasadLatif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
  /**
   * The storage permission string; setUp grants it and one test revokes it.
   */
  private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  private Application app;
  private HttpServer server;
  private MediaStoreProvider mediaStore;

  // Stands in for the system's media store: rows of values, found by their _data path
  public static class MediaStoreProvider
    extends ContentProvider
  {
    /**
     * Row i has id i + 1. insert, update, getType and pathOf all rely on this one-based numbering.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate()
    {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
    {
      // Supports only a "column=?" selection with one argument: removing "=?" leaves the column
      // name. Each row whose value equals args[0] is returned by its id; for example, a match at
      // list index 0 yields id 1.
      MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID });
      for (int i = 0; i < rows.size(); i++) {
        if (rows.get(i).getAsString(selection.replace("=?", "")).equals(args[0])) {
          cursor.addRow(new Object[] { i + 1 });
        }
      }
      return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
      // Stores a copy, so the caller's later changes to values do not reach the row. The returned
      // id is the new size: the first insert gives 1.
      rows.add(new ContentValues(values));
      return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args)
    {
      // Merges the values into the row named by the uri's id and always reports one row changed.
      rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
      return 1;
    }

    @Override
    public String getType(Uri uri)
    {
      // Answers with the row's stored MIME type, found by the uri's id.
      return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args)
    {
      // Nothing is ever deleted, so rows stay at their ids for the whole test.
      return 0;
    }
  }

  @Before
  public void setUp()
  {
    app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(STORAGE);
    ScreenServices.register();
    // Media store calls made through the content resolver reach this provider instead of the
    // system one.
    mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
  }

  @After
  public void tearDown()
  {
    if (server != null) {
      server.stop(0);
    }
  }

  // Job 1 (both screens): each item on an asset track copies it to its public folder and makes it the default
  @Test
  public void assetTrackBecomesDefaultOfEachType() throws Exception
  {
    // All three arrays are indexed by group - 1: 1 is ringtone, 2 notification, 3 alarm. Screen 0
    // sets track 1 (track2.wav) and screen 1 sets track 0 (track3.wav).
    String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
    Activity[] screens = { screen(), screen615657() };
    int[] tracks = { 1, 0 };
    String[] files = { "track2.wav", "track3.wav" };
    for (int s = 0; s < 2; s++)
    {
      for (int group = 1; group <= 3; group++)
      {
        screens[s].onContextItemSelected(menuItem(screens[s], group, tracks[s]));
        Intent intent = ringtoneIntent();
        assertEquals(types[group - 1], intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, run(intent));
        File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[group - 1]), files[s]);
        assertArrayEquals(asset(files[s]), Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getPath(), pathOf(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1])));
        // Each selection adds one row, so the row is 3 * s + group - 1; for example, s = 1 with
        // group 2 gives row 4, for six rows in all.
        assertEquals(true, mediaStore.rows.get(3 * s + group - 1).getAsBoolean(flags[group - 1]));
      }
    }
    // Set again, the copy keeps its media store row
    screens[0].onContextItemSelected(menuItem(screens[0], 1, 1));
    assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, run(ringtoneIntent()));
    assertEquals(6, mediaStore.rows.size());
    assertEquals(true, mediaStore.rows.get(0).getAsBoolean(flags[0]));
  }

  // Job 2: without write-settings, the dialog's OK opens the system screen, and the sound is set on return
  @Test
  public void writeSettingsDialogLeadsToSettingsScreenOrCancels() throws Exception
  {
    // Without write-settings permission, the notification item opens a dialog instead of starting
    // the service. OK starts the system screen for result with request code 50 and this package's
    // uri.
    setCanWriteSettings(false);
    Audio615654 activity = screen();
    activity.onContextItemSelected(menuItem(activity, 2, 0));
    clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
    assertEquals(50, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
    assertEquals(Uri.parse("package:com.calvetia.ustad.DasadLatif"), settings.getData());
    assertNull(ringtoneIntent());

    setCanWriteSettings(true);
    // Returning from that screen with permission granted starts the service for track 0,
    // track1.wav.
    shadowOf(activity).receiveResult(settings, 0, null);
    assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, run(ringtoneIntent()));
    File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.wav");
    assertEquals(copy.getPath(), pathOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));

    setCanWriteSettings(false);
    // Takes the settings intent still queued, so the null check after Cancel only sees starts made
    // since then.
    shadowOf(activity).getNextStartedActivityForResult();
    activity.onContextItemSelected(menuItem(activity, 3, 0));
    clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    setCanWriteSettings(true);
    // A result for code 50 after Cancel starts nothing, because no selection is waiting.
    activity.onActivityResult(50, 0, null);
    assertNull(ringtoneIntent());
  }

  // Job 3: without the storage permission it is requested; a grant sets the sound, a refusal nothing
  @Test
  public void storagePermissionIsRequestedThenGrantedOrRefused() throws Exception
  {
    shadowOf(app).denyPermissions(STORAGE);
    Audio615654 activity = screen();
    activity.onContextItemSelected(menuItem(activity, 3, 0));
    assertNull(ringtoneIntent());
    // Selecting alarm (group 3) asks for storage with request code 3, and ringtone (group 1) uses
    // code 1 further down.
    assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[] { STORAGE }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // A grant result of 0 is PERMISSION_GRANTED and starts the service; -1 is PERMISSION_DENIED
    // and starts nothing.
    activity.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { 0 });
    assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, run(ringtoneIntent()));
    File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track1.wav");
    assertEquals(copy.getPath(), pathOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));

    activity.onContextItemSelected(menuItem(activity, 1, 0));
    assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    activity.onRequestPermissionsResult(1, new String[] { STORAGE }, new int[] { -1 });
    assertNull(ringtoneIntent());
  }

  // Job 4: a live stream, missing external storage and a device without telephony are refused
  @Test
  public void liveStreamNoStorageAndNoTelephonyAreRefused()
  {
    Audio615654 activity = screen();
    // Track 3 is a live stream and is refused with a toast. Alarm is refused when storage is
    // removed, and neither case starts the service.
    activity.onContextItemSelected(menuItem(activity, 2, 3));
    assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    activity.onContextItemSelected(menuItem(activity, 3, 0));
    assertEquals("Unable to set alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    assertNull(ringtoneIntent());

    assertNotNull(menuItem(activity, 1, 0));
    // Setting the phone type to none removes the ringtone item (group 1) but keeps the
    // notification item.
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertNull(menuItem(activity, 1, 0));
    assertNotNull(menuItem(activity, 2, 0));
  }

  // Job 5: a remote track is downloaded when served; when it can't be copied, ERROR is broadcast
  @Test
  public void remoteTrackIsDownloadedOrErrorIsBroadcast() throws Exception
  {
    byte[] body = "remote audio bytes".getBytes("UTF-8");
    server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
    // Track 2 of Audio615654 points at this path. The served bytes are expected in
    // Ringtones/remote.mp3 as the new default ringtone.
    server.createContext("/remote.mp3", exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    Audio615654 activity = screen();
    activity.onContextItemSelected(menuItem(activity, 1, 2));
    Intent intent = ringtoneIntent();
    assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, run(intent));
    File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "remote.mp3");
    assertArrayEquals(body, Files.readAllBytes(copy.toPath()));
    Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    assertEquals(copy.getPath(), pathOf(ringtone));

    // Once the context is removed the server answers 404. The service broadcasts ERROR and the
    // default ringtone uri stays as it was.
    server.removeContext("/remote.mp3");
    assertEquals(SetRingtoneService.ACTION_ERROR, run(intent));
    assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
  }

  private Audio615654 screen()
  {
    Audio615654 activity = Robolectric.buildActivity(Audio615654.class).setup().get();
    // Clears the services started during setup so ringtoneIntent only sees starts caused by the
    // test.
    shadowOf(app).clearStartedServices();
    return activity;
  }

  // Audio615657 with the playlist its manager answers with (the resource tracks)
  private Audio615657 screen615657()
  {
    Audio615657 activity = Robolectric.buildActivity(Audio615657.class).setup().get();
    Audio615657_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(activity).fromResources(activity,
      R.array.Audio615657_track_files, R.array.Audio615657_track_titles, R.array.Audio615657_track_descriptions,
      R.array.Audio615657_track_types).build());
    // Idling delivers the LOADED broadcast so the screen shows the resource tracks before the
    // started services are cleared.
    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Audio615657_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(app).clearStartedServices();
    return activity;
  }

  // The screen's own context-menu item of that group for the track, or null when it offers none
  private static MenuItem menuItem(Activity activity, int group, int track)
  {
    // Builds the menu the way a long press on the track would. The first item whose group id
    // matches is returned.
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    ((AudioListAdapter.TrackLongClickListener) activity).onCreateTrackContextMenu(menu, track);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  private Intent ringtoneIntent()
  {
    Intent found = null;
    // Drains every started service and keeps only the last SetRingtoneService intent, so an
    // immediate second call returns null.
    for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
      if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
        found = intent;
      }
    }
    return found;
  }

  // Runs the service on the intent and returns the action it broadcast
  private String run(Intent intent)
  {
    // A one-element array lets the anonymous receiver hand back a value; only the last action
    // received is kept.
    final String[] received = new String[1];
    BroadcastReceiver receiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent broadcast)
      {
        received[0] = broadcast.getAction();
      }
    };
    IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
    filter.addAction(SetRingtoneService.ACTION_ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // onHandleIntent runs on the test thread. The idle that follows delivers its local broadcast
    // before the receiver is unregistered.
    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    return received[0];
  }

  // The file a media store uri stands for
  private String pathOf(Uri uri)
  {
    // Turns the uri's one-based id back into the row's _data path.
    return mediaStore.rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA);
  }

  private byte[] asset(String name) throws Exception
  {
    try (InputStream in = app.getAssets().open(name)) {
      return in.readAllBytes();
    }
  }

  private void setCanWriteSettings(boolean allowed)
  {
    AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    // MODE_ERRORED denies the write-settings op and MODE_ALLOWED grants it, for this app's uid and
    // package.
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private static void clickDialogButton(int which)
  {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    // Idling runs what the click posted to the main looper before the caller checks its effects.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
