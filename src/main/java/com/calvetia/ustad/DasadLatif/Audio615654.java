/*
 * Drives an audio playlist screen. It loads, expands or builds a playlist, shows it in a
 * RecyclerView, and turns taps into play, pause, seek, shuffle and repeat commands for a bound
 * AudioService; a second bound AudioCacheService records downloaded copies of tracks. onStart
 * binds both services and registers three local broadcast receivers, and onStop saves an
 * expandable playlist, unbinds, unregisters and drops cached view references, so those links exist
 * only between the two calls. Playlist-manager broadcasts replace the playlist field and hand it
 * to the player. Player broadcasts and a one-second self-reposting runnable keep the seek bar,
 * time labels and play/pause buttons current.
 */
package com.calvetia.ustad.DasadLatif;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Row taps from the list adapter come in through onTrackClick and long-presses through
 * onCreateTrackContextMenu. onCreate also registers the activity as the click listener for every
 * transport button and mode indicator, so onClick tells them apart by view id.
 */
public class Audio615654
  extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackLongClickListener
{
  private static boolean enabled = true;
  /**
   * Static, so one checker is shared by all instances; isParentReachable asks it, with the
   * "material" argument, whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * These four flags decide which sound and share entries onCreateTrackContextMenu adds.
   * onContextItemSelected checks the same flag again before acting, so clearing one both hides the
   * entry and makes a selection of its group do nothing except return true.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  /**
   * When true, onCreateOptionsMenu pins the toolbar share item as an always-visible action with
   * its icon; when false the item is removed from the menu.
   */
  private boolean showShareAction = true;
  /**
   * Holds the visibility to apply on the next blink tick, and is inverted after each tick.
   */
  private boolean blinkVisible = false;
  /**
   * Built with the no-argument constructor, so it posts to the looper of the thread that creates
   * the activity. Metadata callbacks post dialog and field updates through it rather than touching
   * them directly.
   */
  private final Handler handler = new Handler();
  /**
   * Copies the service position into the seek bar and the current-time label, then reposts itself
   * after 1000 ms while the service reports playing. The loop ends on its own when playback stops;
   * updateControls and the Playing state broadcast start it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio615654.this.audioService != null) {
        if (Audio615654.this.seekBar != null)
        {
          int position = Audio615654.this.audioService.getPosition();
          // A position of -1 means the service has none to report. The label then reads 0:00, and
          // SeekBar clamps the -1 progress to its minimum.
          if (position != -1)
          {
            Audio615654.this.seekBar.setProgress(position);
            Audio615654.this.setTimeCurrent(Audio615654.formatTime(position));
          }
          else
          {
            Audio615654.this.seekBar.setProgress(position);
            Audio615654.this.setTimeCurrent("0:00");
          }
          // The repost goes onto the seek bar's message queue, so the loop needs both a bound
          // service and a seek bar that onStop has not cleared.
          if (Audio615654.this.audioService.isPlaying()) {
            Audio615654.this.seekBar.postDelayed(Audio615654.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };
  /**
   * Non-null only between registration in onStart and unregistration in onStop. The null check in
   * onStart keeps the receiver from being registered twice.
   */
  private AudioServiceReceiver audioReceiver;
  // Toggles the current time label on and off while playback is paused
  private BlinkController blinkController = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio615654.this.timeCurrentView != null)
      {
        int visibility;
        // Example: on the first tick blinkVisible is false, so the label is hidden and the flag
        // becomes true; the next tick shows the label again.
        if (Audio615654.this.blinkVisible)
        {
          visibility = View.VISIBLE;
        }
        else
        {
          visibility = View.INVISIBLE;
        }
        Audio615654.this.timeCurrentView.setVisibility(visibility);
        Audio615654.this.blinkVisible = !Audio615654.this.blinkVisible;
      }
    }
  });
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Obtained in onCreate. All three receivers are registered through it, so they only hear
   * broadcasts sent within this process through LocalBroadcastManager.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Stored by onToolbarSwatchReady when it gets a swatch other than -1, and used as the music
   * controls' background colour.
   */
  private int swatchColor;
  /**
   * Read from PodcastPreferences in every onStart. The commands this class sends still set player
   * type 0 on the service and in every PLAYER_TYPE extra.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Starting tint for the controls until applyThemeColors, called at the end of onCreate and again
   * from onToolbarSwatchReady, replaces both values. The selected colour tints the transport
   * buttons and time/title labels; the normal colour tints the shuffle and repeat indicators when
   * their mode is off.
   */
  private int selectedColor = -536870913;
  private int normalColor = -536870913;
  /**
   * serviceBound is set only once onServiceConnected runs. bindRequested is set as soon as a bind
   * is asked for, so onStart and playTrack do not request a second bind while one is pending.
   * onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Inflated once by onCreateDialog for dialog 2. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll view's position from it.
   */
  private View trackInfoView;
  /**
   * The track-info values below are filled by the metadata callbacks and read by onPrepareDialog
   * for dialog 2. onSaveInstanceState writes them to the bundle and onCreate reads them back, so a
   * recreated activity can redraw the dialog without a new fetch.
   */
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * The item whose info is being fetched; non-null while progress dialog 3 is pending. It is saved
   * as a Parcelable, and onCreate treats its presence as a track-info restore.
   */
  AudioItem gettingTrackInfo;
  /**
   * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
   * activity is destroyed, and cleared when a result is shown.
   */
  MetadataTask metadataTask;
  /**
   * Volatile because the stream metadata callback writes it. It holds the uri of the last stream
   * that returned no metadata, and shouldFetchMetadata refuses another fetch for that same uri.
   */
  volatile String lastBad7Html;
  /**
   * True when the playlist comes from the playlist manager rather than straight from resource
   * arrays. It decides whether onStop saves the playlist and whether onRestart reloads or
   * re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Started when the cache service connects and cancelled, then cleared, in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * The last text passed to setTrackTitle. It is compared with the no_track string to decide
   * whether a new status may replace it, and it is restored into the title view in onCreate.
   */
  private String statusText;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
   */
  private boolean retainingConfigFlag;
  /**
   * Display rotation read at the end of onCreate; -1 until then.
   */
  private int displayRotation = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Set when refresh progress was asked for before the toolbar's refresh item existed.
   * onCreateOptionsMenu replays it once the item is found, and stopRefreshAction clears it.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is set for
   * expandable playlists and survives recreation through the saved state.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog should be shown; both of the dialog's dismissal paths clear
   * it.
   */
  boolean showingTrackInfo;
  /**
   * The list this screen shows. It is replaced as a whole by PlaylistManagerReceiver, and by
   * onServiceConnected when the service already holds the same list.
   */
  private Playlist playlist;
  private AudioCacheController cacheController;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  /**
   * Sets up the screen when the player service connects: it refreshes the controls, reconciles the
   * screen's playlist with the one the service holds, then runs any pending auto-play request.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder hands over a reference to the service; the checks below still allow
      // audioService to be null.
      Audio615654.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
      Audio615654.this.serviceBound = true;
      Audio615654.this.updateControls();
      // If the service is paused on this screen's list, the current-time label starts blinking
      // straight away.
      if ((Audio615654.this.audioService != null) && (Audio615654.this.isPlayingPlaylist()) && (Audio615654.this.audioService.getState() == AudioService.PlayerState.Paused)) {
        Audio615654.this.startBlink();
      }
      if ((Audio615654.this.playlist != null) && (Audio615654.this.audioService != null))
      {
        // If the service already holds a non-empty playlist, that list is kept. If it is the same
        // list, the service's instance is adopted, with its current index and shuffle order; a
        // different list is left playing untouched.
        Playlist servicePlaylist = Audio615654.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio615654.this.playlist.isSameList(servicePlaylist))
          {
            // The service's object replaces the local one and the adapter is pointed at it, so
            // both sides share one instance from here on.
            Audio615654.this.playlist = servicePlaylist;
            Audio615654.this.audioService.playerType = 0;
            Audio615654.this.audioService.setResumeOnStart(false);
            AudioListAdapter adapter = (AudioListAdapter) Audio615654.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service had no playlist or an empty one, so it receives this screen's list.
          Audio615654.this.audioService.setPlaylist(Audio615654.this.playlist);
          Audio615654.this.audioService.playerType = 0;
          Audio615654.this.audioService.setResumeOnStart(false);
        }
        // A track index from the launching intent wins over playFirstPending. Both are cleared
        // after use, so refreshList does not start the same track again.
        if (Audio615654.this.autoPlayTrack >= 0)
        {
          Audio615654.this.playTrack(Audio615654.this.autoPlayTrack);
          Audio615654.this.autoPlayTrack = -1;
          Audio615654.this.playFirstPending = false;
        }
        else if (Audio615654.this.playFirstPending)
        {
          Audio615654.this.playTrack(0);
          Audio615654.this.playFirstPending = false;
        }
      }
      Audio615654.this.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
      Audio615654.this.serviceBound = false;
    }
  };
  /**
   * When the cache service connects, switchFile and loadIfPresent run in that order. Only then is
   * a CacheSyncTask started, so the sync sees whatever state those two calls leave in the service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio615654.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
      Audio615654.this.cacheBound = true;
      Audio615654.this.cacheService.switchFile("audio_cache.dat");
      Audio615654.this.cacheService.loadIfPresent("Audio615654_cache.dat");
      // The task reaches the activity through a field, not a constructor argument. The field must
      // be set before execute, because doInBackground dereferences it at once.
      Audio615654.this.cacheTask = new CacheSyncTask();
      Audio615654.this.cacheTask.activity = Audio615654.this;
      Audio615654.this.cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // The cache controller reference is dropped together with the bound flag.
      Audio615654.this.cacheBound = false;
      Audio615654.this.cacheController = null;
    }
  };
  /**
   * Resolved in onCreate when still -1, and used for the app-name text that sharing falls back to
   * when no track label can be built.
   */
  int appNameRes = -1;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * These two remember which sound type and track a permission flow is for, across the
   * storage-permission dialog, the system prompt and the write-settings screen. -1 means nothing
   * is pending. Request codes 1, 2 and 3 stand for ringtone, notification and alarm.
   */
  private int pendingRequest = -1;
  private int pendingTrackIndex = -1;
  /**
   * A single Toast is created lazily and reused, so rapid shuffle or repeat toggles replace the
   * shown text instead of queueing toasts.
   */
  private Toast toast = null;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by
   * onServiceConnected or refreshList, whichever runs with both a playlist and a service.
   */
  private int autoPlayTrack = -1;
  /**
   * When set, onServiceConnected or refreshList plays the first row and then clears the flag.
   */
  private boolean playFirstPending;
  /**
   * The toolbar refresh item, looked up in onCreateOptionsMenu only when the refresh action is
   * kept; null before the menu exists or when the item is removed.
   */
  private MenuItem refreshItem;

  /**
   * Builds the share line for an item. With a title, any non-empty artist, album and year go in
   * parentheses, separated by commas. Without a title the bare uri is used. The result is wrapped
   * in the listening_to string, and empty stays empty.
   */
  private String buildTrackLabel(AudioItem item)
  {
    String label = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one of the three details exists; a bare title
        // stays as it is.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String text = title + " (";
          if (hasArtist)
          {
            String withArtist = text + artist;
            // Artist branch example: title "Song", artist "A", album "LP", year "1999" gives "Song
            // (A, LP, 1999)". With no album it gives "Song (A, 1999)".
            text = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            // Neither artist nor album: only the year goes inside, e.g. "Song (1999)". With no
            // year either the code would leave "Song (" open, but the outer check has already
            // ruled that case out.
            if (hasYear) {
              text = text + year;
            }
          }
          else
          {
            // Album without artist, e.g. "Song (LP, 1999)".
            text = text + album;
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          title = text + ")";
        }
        // For remote items the uri is appended after a space, e.g. "Song (A) " followed by the
        // uri; local items keep only the title text.
        label = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        // An untitled item falls back to its uri with no details. An item with neither title nor
        // uri yields an empty label.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          label = item.uri;
        }
      }
    }
    // An empty label is returned unwrapped, so callers can detect it and use the app-name text
    // instead.
    return label.length() > 0 ? getString(R.string.listening_to, label) : label;
  }

  /**
   * Runs the storage-permission step before setting a ringtone, notification or alarm sound. The
   * pending fields are written first, because the permission result arrives later with only the
   * request code. When permission is already granted it goes straight to startSetRingtone and
   * clears the pending values.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex)
  {
    this.pendingRequest = requestCode;
    this.pendingTrackIndex = trackIndex;
    // Permission missing: either a rationale dialog is shown first or the system prompt is
    // requested directly; both paths return here, and the sound is set later from
    // onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog only asks for permission after the user presses OK; Cancel, any other
      // button, or backing out clears the pending values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_NEGATIVE:
                // Negative and unexpected buttons both reset the pending request, so a later
                // permission result cannot act on a stale track.
                Audio615654.this.pendingRequest = -1;
                Audio615654.this.pendingTrackIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequest (1, 2 or 3) becomes the permission request code, which
                // onRequestPermissionsResult maps back to a sound type.
                ActivityCompat.requestPermissions(Audio615654.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio615654.this.pendingRequest);
                return;
              default:
                Audio615654.this.pendingRequest = -1;
                Audio615654.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio615654.this.pendingRequest = -1;
            Audio615654.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The request code comes back in onRequestPermissionsResult. The track index does not, so
      // that method reads it from pendingTrackIndex.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code does
    // nothing but still clears the pending values.
    switch (requestCode)
    {
      case 1:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    this.pendingRequest = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing maxAge along;
   * onCreate passes one day, or 0 while track info is being restored. The reply comes back as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager.action.LOAD", null, this, Audio615654_PlaylistManager.class);
    intent.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.FILENAME", "Audio615654_playlist.json");
    intent.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the track-info fields for a live stream. Artist, album and year are always cleared, so
   * onPrepareDialog hides those sections; the description comes from the item.
   */
  private void fillStreamTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    String shoutcast;
    // TrackMetadata.empty() is compared by identity, so only that exact object counts as no
    // metadata and falls to the title-only branch.
    if ((metadata != null) && (metadata != TrackMetadata.empty()))
    {
      String separator = System.getProperty("line.separator");
      // With a song title, the station title and song title are joined by two line separators,
      // e.g. "Station", blank line, "Song"; otherwise only the item title is used.
      this.trackTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      // Builds five lines: online status (online when status is non-zero), current and unique
      // listeners, peak listeners, max listeners and bitrate.
      shoutcast = new StringBuilder()
        .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      this.trackTitle = item.title;
      shoutcast = "";
    }
    this.trackShoutcast = shoutcast;
    this.trackArtist = "";
    this.trackAlbum = "";
    this.trackYear = "";
    this.trackDescription = item.description;
  }

  /**
   * Called from the stream metadata callback. The task and pending-item fields are cleared at
   * once; the dialog work is posted to the handler, where the progress dialog is removed and the
   * info dialog shown from the top.
   */
  private void showStreamTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    this.metadataTask = null;
    this.gettingTrackInfo = null;
    if (this.handler != null) {
      // Posting keeps removeDialog and showDialog on the handler's looper, whatever thread the
      // result listener is called on.
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio615654.this.removeDialog(3);
          Audio615654.this.fillStreamTrackInfo(item, metadata);
          Audio615654.this.trackInfoScrollY = 0;
          Audio615654.this.showingTrackInfo = true;
          Audio615654.this.showDialog(2);
          Audio615654.this.shouldFetchMetadata(item.uri);
        }
      });
    }
  }

  /**
   * Sets the shuffle indicator for a mode. SHUFFLE keeps the current drawable and only changes the
   * tint to the selected colour; SEQUENTIAL and any other value reset the drawable and use the
   * normal colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.normalColor;
          break;
        case SHUFFLE:
          color = this.selectedColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and the service's playlist, then updates the
   * icon, stores the mode name under PLAYLIST_MODE and shows the optional message.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // When the service holds the very list that was just shuffled, for example after
      // onServiceConnected adopted it, hasSameOrder stops it from being shuffled again. A service
      // list with a different order, or any service list when there is no local one, is shuffled
      // separately.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    // The enum name is stored, and getShuffleMode reads it back with valueOf, so renaming a
    // ShuffleMode constant breaks the stored value.
    SharedPreferences preferences = getModePreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Repeat indicator: OFF uses the plain repeat drawable in the normal colour, ONE_TRACK the
   * repeat-one drawable, and ALL_TRACKS the plain drawable; both active modes end with the
   * selected-colour tint applied after the switch.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.normalColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.selectedColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = this.selectedColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the repeat mode to the service and the local playlist, updates the icon and stores the
   * enum name under REPEAT_MODE. Menu callers pass a null message, so only the indicator button
   * shows a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences preferences = getModePreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument; the
   * cancel listener covers back presses and outside taps, which fire no button.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause only while playing and only when the service's playlist is this screen's list, so
   * a different list playing elsewhere still shows play here. When both buttons are found, exactly
   * one is visible.
   */
  private void updatePlayButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingPlaylist());
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the path the service maps
   * it to exists on disk.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return (this.cacheService != null) && (path != null) && (path.length() > 0) && (new File(this.cacheService.getFilePath(path)).exists());
  }

  /**
   * False for a null url or for the uri that last returned empty metadata, so that stream's dialog
   * opens without a network fetch until a different stream fails and replaces lastBad7Html.
   */
  private boolean shouldFetchMetadata(String url)
  {
    return (url != null) && (!url.equals(this.lastBad7Html));
  }

  /**
   * Positions are in the units the service reports; updateControls sets the seek bar's maximum
   * from getDuration, so progress and labels share those units.
   */
  private static String formatTime(int position)
  {
    return TimeFormatter.format(position);
  }

  /**
   * From Android M, writing system settings needs the user to enable it on a system screen. OK
   * opens that screen for this package with request code 50, and onActivityResult checks canWrite
   * again before continuing with the stored pending values.
   */
  private void requestWriteSettings(int requestCode, int trackIndex)
  {
    this.pendingRequest = requestCode;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio615654.this.pendingRequest = -1;
            Audio615654.this.pendingTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.calvetia.ustad.DasadLatif"));
            Audio615654.this.startActivityForResult(intent, 50);
            return;
          default:
            Audio615654.this.pendingRequest = -1;
            Audio615654.this.pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio615654.this.pendingRequest = -1;
        Audio615654.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Hands a newly loaded playlist to the service while keeping its place in playback. When the
   * service's list is a different list altogether, the method returns without pushing anything.
   * Callers assign newPlaylist to this.playlist first, so the matches check compares the service
   * list with the new list itself.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepareShuffle();
        // For the same list in a non-matching form, the service's current track is looked up again
        // in the new list before the new list replaces it.
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSameList(newPlaylist)) {
            return;
          }
          // The service's index is trusted only if it still points at the item actually playing.
          // Otherwise the item is searched in the new list, first as an item and then by uri.
          // Example: index 3 holds a different item, the playing item is found at 5, and the new
          // list's current index becomes 5.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOfItem(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the player state so the new list reports the same playing, paused or stopped
        // state as the list it replaces.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Also reached when the service had no playlist, in which case the new list is pushed as is.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 0;
    }
  }

  /**
   * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
   * again.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Derives and applies the control colours. A colour of -1 means "take it from the toolbar
   * theme", namely its primary icon colour; when the theme attribute is missing, the previous
   * selected colour stays. The normal colour is the theme's secondary icon colour for that
   * selection, or equals the selected colour when there is no theme.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0)
      {
        color = ThemeUtils.getPrimaryIconColor(ThemeUtils.createThemedContext(this, themeRes));
        this.selectedColor = color;
      }
    }
    else
    {
      this.selectedColor = color;
    }
    this.normalColor = this.selectedColor;
    int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      this.normalColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.createThemedContext(this, themeRes), this.selectedColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.selectedColor);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(this.selectedColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(this.selectedColor);
    }
  }

  /**
   * Checks the preconditions in order: external storage mounted, a playlist, a valid index with an
   * item, not a live stream, and a phone radio for ringtones. Each failure ends with a long toast;
   * if all pass, SetRingtoneService is started with the item, the playlist folder and the sound
   * type.
   */
  private void startSetRingtone(int trackIndex, int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Devices reporting no phone type can still set notification and alarm sounds; only the
          // ringtone type is refused.
          if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.calvetia.ustad.DasadLatif.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.calvetia.ustad.DasadLatif.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.calvetia.ustad.DasadLatif.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setTimeTotal(String text)
  {
    if (this.timeTotalView == null) {
      this.timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (this.timeTotalView != null) {
      this.timeTotalView.setText(text);
    }
  }

  /**
   * Sets the local current index even when nothing can be played. Playback starts only if the
   * adapter has an item at the index and the service reference exists; the service then gets this
   * playlist and a play intent carrying the index.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
    if (((adapter != null ? adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 0;
      this.audioService.setResumeOnStart(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.calvetia.ustad.DasadLatif.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the title view makes updateControls reload the title from the service's
      // now-playing text, whatever status was shown before.
      this.trackTitleView = null;
      // If not yet bound, the same play intent is used to bind, and onServiceConnected later calls
      // updateControls; if bound, the controls are refreshed straight away.
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }

  private void setTimeCurrent(String text)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }

  /**
   * Produces "audio_event" by lowercasing the activity type.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification or
   * alarm throws IllegalArgumentException; callers in this class pass only those three.
   */
  private String getSoundTypeName(int type)
  {
    int nameRes;
    if (type != RingtoneManager.TYPE_ALARM)
    {
      switch (type)
      {
        case RingtoneManager.TYPE_RINGTONE:
          nameRes = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          nameRes = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    else
    {
      nameRes = R.string.alarm_sound;
    }
    return getString(nameRes);
  }

  /**
   * statusText is recorded even when the view cannot be found, so the no_track comparisons and the
   * saved state still see the latest text.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to the
   * playlist file afterwards. The reply is PLAYLIST_EXPANDED or an ERROR broadcast, and either one
   * stops the refresh progress started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio615654_PlaylistManager.class);
    // A template playlist, with path, expand mode, the stored modes and this class name as owner,
    // is handed to the manager through its static setCurrentPlaylist before the service is
    // started.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio615654/playlist_1051038_893052_615654";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio615654_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.FILES_RES_ID", R.array.Audio615654_track_files);
    intent.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio615654_track_titles);
    intent.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio615654_track_descriptions);
    intent.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio615654_track_types);
    intent.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.FILENAME", "Audio615654_playlist.json");
    // The expanded result is saved straight away, so a later loadPlaylist or onRestart status
    // check can find it.
    intent.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshAction();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
   * the row saved by savePosition and runs any pending auto-play.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio615654));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // Reads listIndex from the activity-private preferences that savePosition writes; 0 when
    // nothing is saved.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on a different list, so an
        // active session is never interrupted. Example: the service is playing another screen's
        // list, so nothing plays, and autoPlayTrack is still cleared below.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.playFirstPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.playFirstPending = false;
    }
  }

  /**
   * A named preferences file, separate from the activity-private file used for list position, that
   * holds the shuffle and repeat mode names.
   */
  private SharedPreferences getModePreferences()
  {
    return getSharedPreferences("com.calvetia.ustad.DasadLatif.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Returns the stored repeat mode. Because the stored lookup defaults to OFF's name, the
   * fallbacks to the playlist, then the service, then OFF apply only when no preferences object is
   * returned; a stored string that is not a RepeatMode name makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getModePreferences();
    Playlist.RepeatMode mode;
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null)
    {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same lookup for the shuffle mode, defaulting to SEQUENTIAL, with the same fallback order and
   * the same valueOf behaviour.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getModePreferences();
    Playlist.ShuffleMode mode;
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row, plus the playlist's player state name and current index,
   * in the activity-private preferences. It is called from onPause and before a refresh.
   */
  private void savePosition()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
      // scrollToPosition gets a valid position.
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The central check that the service is playing this screen's list; the controls, seek handling
   * and broadcast handling all depend on it.
   */
  private boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameList(this.audioService.getPlaylist()));
  }

  /**
   * Before Android M no runtime check exists for writing settings, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Returns true when no TelephonyManager is available, so only a device that reports
   * PHONE_TYPE_NONE counts as having no phone radio.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  // Starts the refresh progress now, or remembers to start it once the menu item exists
  private void updateRefreshAction()
  {
    boolean pending;
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.startProgressWhenReady = pending;
  }

  /**
   * Puts the seek bar and current-time label back to zero, finding the seek bar first if onStop
   * cleared it.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setTimeCurrent("0:00");
  }

  /**
   * Collapses the refresh action view if present and cancels any pending replay, so a later
   * onCreateOptionsMenu does not restart the progress.
   */
  private void stopRefreshAction()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Redraws the transport controls from the service. The seek bar is looked up again on every
   * call, because onStop clears it. When this list is playing, the controls are enabled and
   * filled; otherwise they are disabled, reset to 0:00 and no_track, the blink is stopped and the
   * rows are refreshed.
   */
  private void updateControls()
  {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingPlaylist()))
      {
        this.seekBar.setEnabled(true);
        // Duration and position are read only after the service reports prepared; before that the
        // bar stays at zero.
        if (this.audioService.isPrepared())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when its view was cleared, no status is known yet, or the
          // status is the no_track text, so an error message set by a broadcast is not
          // overwritten.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          String time;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            time = "0:00";
          }
          setTimeCurrent(time);
          int duration = this.audioService.getDuration();
          setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Starts the one-second progress loop; if the service is not playing, no loop starts.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // The listener is attached again on every call; only user drags are acted on.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Checking fromUser keeps the updater's own setProgress calls from seeking. A drag
            // seeks the service only when this list is playing, but the label follows the thumb
            // either way.
            if ((fromUser) && (Audio615654.this.audioService != null))
            {
              if (Audio615654.this.isPlayingPlaylist()) {
                Audio615654.this.audioService.seekTo(progress);
              }
              Audio615654.this.setTimeCurrent(Audio615654.formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayButtons(this.audioService.isPlaying());
        return;
      }
      // Disabled path: no service or another list playing.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayButtons(false);
      setTimeCurrent("0:00");
      setTimeTotal("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Hands the current playlist to the manager through its static setter, then asks the service to
   * write it to the playlist file; the reply is PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager.action.SAVE", null, this, Audio615654_PlaylistManager.class);
    intent.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.FILENAME", "Audio615654_playlist.json");
    Audio615654_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startBlink()
  {
    if (this.blinkController != null) {
      this.blinkController.start();
    }
  }

  /**
   * The blink is stopped only when the label has been found. The label is then forced visible, so
   * stopping mid-blink never leaves it hidden.
   */
  private void resetBlink()
  {
    if ((this.blinkController != null) && (this.timeCurrentView != null))
    {
      this.blinkController.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Negative indices are ignored; any other index goes to playTrack, which checks it against the
   * adapter.
   */
  @Override
  public final void onTrackClick(int index)
  {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each menu entry uses its group id to name the action and its item id to carry the track index,
   * and onContextItemSelected reads both back. The track-info entry, group 6, is added only when
   * the index resolves to an item.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Setting a ringtone also needs a phone radio, matching the check in startSetRingtone.
      if ((this.ringtoneAllowed) && (hasTelephony())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio615654_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Parent screen class names come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the one requestWriteSettings uses. If the user granted write access, the
   * stored request continues through setSoundWithPermission, which may now ask for storage
   * permission; otherwise the pending values are dropped. super is called in every case.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        // Both pending values must be set; a cancelled dialog or an earlier result will already
        // have reset them to -1.
        if ((this.pendingRequest != -1) && (this.pendingTrackIndex != -1)) {
          setSoundWithPermission(this.pendingRequest, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequest = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the buttons wired in onCreate. Play, pause and stop are sent to the service as action
   * intents; prev and next go to the service only when it plays this list; the shuffle and repeat
   * indicators cycle the modes and announce them with a toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          // The play button always pushes this screen's list first, so it switches the service
          // over to this list, starting at the current index, or 0 without a playlist.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.calvetia.ustad.DasadLatif.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.calvetia.ustad.DasadLatif.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          // When another list is playing, or none, prev and next only move this list's current
          // index and refresh the rows, without playing anything.
          if (isPlayingPlaylist())
          {
            startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null)
          {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlayingPlaylist())
          {
            startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null)
          {
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
          Playlist.RepeatMode mode = getRepeatMode();
          switch (mode)
          {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * Dispatches context items by group id. Groups 1 to 3 set sounds, 4 shares, 6 shows track info
   * and 11 to 19 run playback or cache actions. Handled paths and disabled groups both end in
   * true; unknown groups and item id -1 go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      // Group 6 is handled in the else branch at the end, everything else in this switch.
      if (groupId != 6)
      {
        Intent intent = null;
        boolean changed = false;
        groups: switch (groupId)
        {
          // Sound groups check write-settings access first; without it they go through
          // requestWriteSettings, which later resumes the same request through onActivityResult.
          case 1:
            if (this.ringtoneAllowed)
            {
              if (canWriteSettings())
              {
                setSoundWithPermission(1, itemId);
                return true;
              }
              requestWriteSettings(1, itemId);
              return true;
            }
            break;
          case 2:
            if (this.notificationAllowed)
            {
              if (canWriteSettings())
              {
                setSoundWithPermission(2, itemId);
                return true;
              }
              requestWriteSettings(2, itemId);
              return true;
            }
            break;
          case 3:
            if (this.alarmAllowed)
            {
              if (canWriteSettings())
              {
                setSoundWithPermission(3, itemId);
                return true;
              }
              requestWriteSettings(3, itemId);
              return true;
            }
            break;
          case 4:
            if (this.shareAllowed)
            {
              if (this.playlist != null)
              {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null)
                {
                  String label = buildTrackLabel(selected);
                  // An empty label from buildTrackLabel falls back to the listening_to text with
                  // the app name.
                  String text = label.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes)) : label;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", text);
                }
                else
                {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              }
              else
              {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null)
              {
                startActivity(intent);
                return true;
              }
            }
            break;
          default:
          {
            Intent downloadIntent;
            switch (groupId)
            {
              // Download-then-play for cacheable, non-live items. A PLAY intent for AudioService,
              // carrying the track index, playlist id, manager prefix, title and a pending reload
              // of the playlist file, is wrapped in a PendingIntent and given to the download,
              // presumably to be sent once the file is ready.
              case 11:
                if (this.playlist != null)
                {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if ((selected != null) && (selected.isCacheable()) && (!selected.type.isLiveStream()))
                  {
                    // Request codes for the two PendingIntent.getService calls come from
                    // IdGenerator.nextId().
                    int playRequestCode = IdGenerator.nextId();
                    Playlist current = this.playlist;
                    String title = selected.title;
                    Intent playIntent = new Intent("com.calvetia.ustad.DasadLatif.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.PLAYER_TYPE", 0);
                    if (current != null) {
                      playIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.PLAYLIST_ID", current.id);
                    }
                    playIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.PLAYLIST_MANAGER_PREFIX", Audio615654_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty())) {
                      playIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio615654_PlaylistManager.createLoadIntent(this, "Audio615654_playlist.json");
                    playIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                    if (autoPlayIntent != null)
                    {
                      // With the cache service bound, the download is started directly; otherwise
                      // a DOWNLOAD intent carrying the same uri and autoplay PendingIntent starts
                      // the service.
                      if (this.cacheService != null)
                      {
                        this.cacheService.startDownload(selected.uri, false, true, autoPlayIntent);
                        break;
                      }
                      downloadIntent = new Intent("com.calvetia.ustad.DasadLatif.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI", selected.uri);
                      downloadIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.AUTOPLAY_INTENT", autoPlayIntent);
                      startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break groups;
              // Download only, with no autoplay, through the bound service or a DOWNLOAD intent.
              case 12:
                if (this.playlist != null)
                {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if ((selected != null) && (selected.isCacheable()) && (!selected.type.isLiveStream()))
                  {
                    if (this.cacheService != null)
                    {
                      this.cacheService.download(selected.uri);
                      return true;
                    }
                    downloadIntent = new Intent("com.calvetia.ustad.DasadLatif.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI", selected.uri);
                    downloadIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break groups;
              // Cancelling needs the bound cache service; without it the selection is consumed and
              // nothing happens.
              case 13:
                if ((this.playlist != null) && (this.cacheService != null))
                {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if (selected != null)
                  {
                    this.cacheService.cancelDownload(selected.uri);
                    return true;
                  }
                }
                break groups;
              // Groups 14 and 15 both simply play the track.
              case 14:
              case 15:
                playTrack(itemId);
                break;
              // Pause and stop act only when the selected row is the current track of the list the
              // service is playing.
              case 16:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameList(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
                {
                  this.audioService.playerType = 0;
                  this.audioService.setResumeOnStart(false);
                  startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                  return true;
                }
                break groups;
              case 17:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameList(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
                {
                  this.audioService.playerType = 0;
                  this.audioService.setResumeOnStart(false);
                  startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                  return true;
                }
                break groups;
              // Restart from the beginning. For the playing track the service seeks to 0 and the
              // cached progress is reset; for any other track only the cached progress is reset.
              // The rows are redrawn if anything changed.
              case 18:
                if ((this.audioService != null) && (this.playlist != null))
                {
                  if ((this.playlist.isSameList(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
                  {
                    this.audioService.playerType = 0;
                    this.audioService.setResumeOnStart(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                      this.cacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                    }
                    changed = true;
                  }
                  else if (this.cacheService != null)
                  {
                    this.cacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                    changed = true;
                  }
                  if (changed)
                  {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break groups;
              // Deletes the cached file through the bound service, or starts the cache service
              // with a DELETE intent.
              case 19:
                if (this.playlist != null)
                {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if (selected != null)
                  {
                    if (this.cacheService != null)
                    {
                      this.cacheService.deleteFile(selected.uri);
                      return true;
                    }
                    downloadIntent = new Intent("com.calvetia.ustad.DasadLatif.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI", selected.uri);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break groups;
              default:
                return super.onContextItemSelected(item);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
      }
      else if (this.playlist != null)
      {
        // The track-info fetch itself is started by onPrepareDialog for dialog 3, which reads
        // gettingTrackInfo.
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          selected.type.isLiveStream();
          this.gettingTrackInfo = selected;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the screen in order: music controls, button listeners and list, restored state, the
   * auto-play extra, then the playlist source, volume stream, ad, rotation and theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio615654_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated layout keeps the id from its own layout file.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // The list view is fetched once here; refreshList and the receivers use this field afterwards.
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameRes == -1) {
      this.appNameRes = AppInfo.getAppNameResId(this);
    }
    boolean restoringTrackInfo;
    // A restore counts as a track-info restore when the dialog was showing or a fetch was pending,
    // and that choice sets the max age passed to loadPlaylist below.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
      this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.gettingTrackInfo != null) {
        restoringTrackInfo = true;
      }
      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // The saved status text is written straight back into the title view.
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.playFirstPending = false;
    // If the manager is not already loading or expanding, the playlist source is chosen now;
    // otherwise the broadcasts from the running operation will deliver the list.
    if (!Audio615654_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio615654_track_types, R.array.Audio615654_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // Expandable lists are loaded from the saved file with a one-day max age, or 0 while track
        // info is being shown or restored.
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // A fixed list is built from the four resource arrays with the stored modes and shown at
        // once, with no broadcast round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio615654/playlist_1051038_893052_615654";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio615654_track_files, R.array.Audio615654_track_titles, R.array.Audio615654_track_descriptions, R.array.Audio615654_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        this.playlist = resourceBuilder.build();
        refreshList();
      }
    }
    else
    {
      // While the manager is busy, expandability is computed only on a fresh start; after
      // recreation the restored flags are kept.
      if (savedInstanceState == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio615654_track_types, R.array.Audio615654_track_files);
      }
      if (Audio615654_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
    // -1 asks applyThemeColors to take the colours from the toolbar theme; onToolbarSwatchReady
    // may apply other colours later.
    applyThemeColors(-1);
  }

  /**
   * Managed dialogs: id 2 is the track-info dialog built on the inflated trackInfoView, and id 3
   * the indeterminate progress dialog shown while info is being fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // OK and cancel both clear the flag, so onSaveInstanceState stops recording the dialog
            // as shown.
            Audio615654.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio615654.this.showingTrackInfo = false;
          }
        }).create();
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog(3) builds a new one and onPrepareDialog starts a new fetch. With no task
            // running, the cancel only dismisses.
            if (Audio615654.this.metadataTask != null)
            {
              Audio615654.this.metadataTask.cancel(true);
              Audio615654.this.metadataTask = null;
              Audio615654.this.gettingTrackInfo = null;
              Audio615654.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Inflates the options menu, then keeps or removes the share and refresh items according to
   * showShareAction and needRefreshAction.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // A refresh requested before the menu existed is replayed here through updateRefreshAction.
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        updateRefreshAction();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running metadata fetch and drops the pending item and the service reference before
   * the activity goes away.
   */
  @Override
  protected void onDestroy()
  {
    if (this.metadataTask != null)
    {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.gettingTrackInfo = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Items marked handled return true; the rest go to super. The shuffle items set the mode first
   * and still leave handled false, so super also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      // The go-to-current-track item only shows a toast in this class.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The list position is saved before expansion, so refreshList can scroll back to it when
      // PLAYLIST_EXPANDED arrives.
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat menu items need a playlist; without one they are left unhandled and go to super.
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      // Builds the share text from the best source available: the service's now-playing text when
      // it is prepared, plus the uri for remote items; otherwise the label of the playlist's
      // current item; the app-name text when both are empty.
      case R.id.share:
      {
        String text = "";
        if ((this.audioService != null) && (this.audioService.isPrepared()))
        {
          String nowPlaying = this.audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem current = this.audioService.getCurrentItem();
          // Example: now-playing "Song" for a remote item gives the listening_to text for "Song",
          // then a space and the uri.
          if ((current != null) && (current.isRemote()))
          {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + current.uri;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
        {
          text = buildTrackLabel(this.playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * The list position and player state are saved on every pause, so refreshList can scroll back
   * later.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePosition();
    this.retainingConfigFlag = false;
  }

  /**
   * Fills the dialogs each time they are shown. Dialog 2 shows each info section only when its
   * text is non-empty. Dialog 3 starts the right metadata fetch for the pending item, or removes
   * itself when there is none.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Before the flag is set, or before the view is inflated, the dialog is shown as it was last
      // left.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // An empty or null title shows the track_has_no_title text instead.
          titleView.setText((this.trackTitle != null) && (this.trackTitle.length() > 0) ? this.trackTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider line and text are shown or hidden together; the album,
        // year, stream-status and description sections below follow the same pattern.
        if ((this.trackArtist != null) && (this.trackArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackYear != null) && (this.trackYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackDescription != null) && (this.trackDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog is laid out, restoring the position
            // saved by onSaveInstanceState, or 0 for a new fetch.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio615654.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // A restored or repeated showDialog(3) starts a new fetch each time, since this method runs
      // on every show.
      final AudioItem item = this.gettingTrackInfo;
      if (item != null)
      {
        // Live streams use StreamMetadataTask, unless their uri is the last one that returned
        // empty metadata; then the dialog opens at once with empty metadata.
        if (item.type.isLiveStream())
        {
          if (shouldFetchMetadata(item.uri))
          {
            this.gettingTrackInfo = item;
            StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.ResultListener()
            {
              @Override
              public void onResult(TrackMetadata metadata)
              {
                // A null or empty result records the uri, so the next info request for this stream
                // skips the fetch.
                if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                  Audio615654.this.lastBad7Html = item.uri;
                }
                Audio615654.this.showStreamTrackInfo(item, metadata);
              }

              @Override
              public void onError(String html, int statusCode) {}
            });
            this.metadataTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showStreamTrackInfo(item, TrackMetadata.empty());
          return;
        }
        this.gettingTrackInfo = item;
        // Shared by the asset and remote fetches: it clears the pending state, removes the
        // progress dialog and fills the fields, with the artist, album and year taken from the
        // loaded info.
        InfoCallback listener = new InfoCallback()
        {
          @Override
          public void onInfoLoaded(TrackInfo info)
          {
            Audio615654.this.metadataTask = null;
            Audio615654.this.gettingTrackInfo = null;
            Audio615654.this.removeDialog(3);
            // An empty or null title in the loaded info falls back to the playlist item's title.
            Audio615654.this.trackTitle = (info.title != null) && (info.title.length() > 0) ? info.title : item.title;
            Audio615654.this.trackAlbum = info.album;
            Audio615654.this.trackArtist = info.artist;
            Audio615654.this.trackYear = info.year;
            Audio615654.this.trackShoutcast = "";
            Audio615654.this.trackDescription = item.description;
            Audio615654.this.trackInfoScrollY = 0;
            Audio615654.this.showingTrackInfo = true;
            Audio615654.this.showDialog(2);
          }
        };
        if (item.isAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(listener);
          this.metadataTask = assetTask;
          try
          {
            String fileName = item.uri;
            String folder = this.playlist.folder;
            // Asset path example: folder "f" and uri "a.mp3" give "f/a.mp3"; with an empty or null
            // folder the uri is used as is.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // When the asset cannot be opened, the info dialog still opens, with only the item's
            // title and description.
            e.printStackTrace();
            this.metadataTask = null;
            this.gettingTrackInfo = null;
            // The dialog swap is posted, so it runs after this onPrepareDialog call returns.
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio615654.this.removeDialog(3);
                  Audio615654.this.trackTitle = item.title;
                  Audio615654.this.trackAlbum = "";
                  Audio615654.this.trackArtist = "";
                  Audio615654.this.trackYear = "";
                  Audio615654.this.trackShoutcast = "";
                  Audio615654.this.trackDescription = item.description;
                  Audio615654.this.trackInfoScrollY = 0;
                  Audio615654.this.showingTrackInfo = true;
                  Audio615654.this.showDialog(2);
                }
              });
            }
            return;
          }
        }
        // Any item that is neither a live stream nor an asset is fetched over HTTP by its uri.
        HttpMetadataTask remoteTask = new HttpMetadataTask(listener);
        this.metadataTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // No pending item, for example after the fetch was cancelled, so the progress dialog is
      // removed on the next handler turn.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio615654.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is prepared; repeat falls back to the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults)
  {
    switch (code)
    {
      case 1:
        // A grant sets the sound for pendingTrackIndex; a denial does nothing further.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(code, permissions, grantResults);
        break;
    }
    // The pending values are cleared for every request code, including codes passed on to super.
    this.pendingRequest = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Expandable lists only: an EXPANDED status triggers a new expansion, a SAVED status reloads the
   * file with a one-day max age, and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdLoader.refresh();
      PlaylistStatus status = Audio615654_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that a configuration-change retain is in progress; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfigFlag = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores the track-info state and the refresh flags under the keys that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
    }
    outState.putString("LastBad7Html", this.lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll position is captured only while the info dialog is shown with its view inflated;
    // otherwise no scroll key is written and onCreate restores 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackTitle);
    outState.putString("TrackInfoAlbum", this.trackAlbum);
    outState.putString("TrackInfoArtist", this.trackArtist);
    outState.putString("TrackInfoYear", this.trackYear);
    outState.putString("TrackInfoShoutcast", this.trackShoutcast);
    outState.putString("TrackInfoDescription", this.trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds both services, registers the receivers and redraws the controls. Until
   * onServiceConnected runs, updateControls shows the no-track state.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // The bind uses a START intent with BIND_AUTO_CREATE; bindRequested blocks a second bind until
    // onStop clears it.
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      Intent intent = new Intent("com.calvetia.ustad.DasadLatif.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.calvetia.ustad.DasadLatif.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound) {
      // cacheBound takes bindService's return value, so it is true from the moment the bind is
      // accepted, before onServiceConnected runs, and a refused bind leaves it false.
      this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.calvetia.ustad.DasadLatif.broadcast.STATE_CHANGED");
      filter.addAction("com.calvetia.ustad.DasadLatif.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.calvetia.ustad.DasadLatif.broadcast.POSITION_CHANGED");
      filter.addAction("com.calvetia.ustad.DasadLatif.broadcast.TRACK_CHANGED");
      filter.addAction("com.calvetia.ustad.DasadLatif.broadcast.ERROR");
      // The DEFAULT category is added to each filter.
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.calvetia.ustad.DasadLatif.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.calvetia.ustad.DasadLatif.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    updateControls();
  }

  /**
   * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache sync, unbinds, unregisters the receivers, clears cached views and
   * stops the refresh progress.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio615654_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Clearing the cached views makes the next updateControls and setTrackTitle look them up
    // again, and also makes updateControls reload the title.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAction();
  }

  /**
   * A swatch of -1 leaves the controls' background unchanged. The text colour is passed on, and -1
   * there again means "take it from the theme".
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor)
  {
    if (swatch != -1)
    {
      this.swatchColor = swatch;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.swatchColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.calvetia.ustad.DasadLatif.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.calvetia.ustad.DasadLatif.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the playlist manager replies. A loaded or expanded playlist replaces the local one and
   * is synced to the service; NOT_LOADED starts an expansion; ERROR_EXPANDING stops the refresh
   * progress.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      int pushToService = 1;
      if (loaded)
      {
        // pushToService is decided against the old local list, before it is replaced. It stays 1
        // when the service holds no playlist or the same list, and becomes 0 when there is no
        // service or it holds a different non-null list.
        if ((Audio615654.this.audioService == null) || ((Audio615654.this.audioService.getPlaylist() != null) && (!Audio615654.this.audioService.getPlaylist().isSameList(Audio615654.this.playlist)))) {
          pushToService = 0;
        }
        Playlist.RepeatMode repeatMode = Audio615654.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio615654.this.getShuffleMode();
        Playlist newPlaylist = Audio615654_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          Audio615654.this.playlist = newPlaylist;
          // The stored modes override whatever modes the loaded or expanded file carried.
          Audio615654.this.playlist.repeatMode = repeatMode;
          Audio615654.this.playlist.shuffleMode = shuffleMode;
          Audio615654.this.syncServicePlaylist(Audio615654.this.playlist);
          Audio615654.this.refreshList();
          Audio615654.this.updateModeIcons();
          // A freshly loaded list is saved back at once; the expanded branch below does not save,
          // because expandPlaylist already asks for a save after expanding.
          Audio615654.this.savePlaylist();
          if (pushToService != 0)
          {
            Audio615654.this.audioService.setPlaylist(Audio615654.this.playlist);
            Audio615654.this.audioService.playerType = 0;
          }
          Audio615654.this.updateControls();
          // Restarts the paused-state blink when the service is paused on this list.
          if ((Audio615654.this.audioService != null) && (Audio615654.this.isPlayingPlaylist()) && (Audio615654.this.audioService.getState() == AudioService.PlayerState.Paused)) {
            Audio615654.this.startBlink();
          }
        }
        return;
      }
      // No usable saved file, so the playlist is rebuilt from resources.
      if ("com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio615654.this.expandPlaylist();
        return;
      }
      if ("com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio615654.this.audioService == null) || ((Audio615654.this.audioService.getPlaylist() != null) && (!Audio615654.this.audioService.getPlaylist().isSameList(Audio615654.this.playlist)))) {
          pushToService = 0;
        }
        Playlist.RepeatMode repeatMode = Audio615654.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio615654.this.getShuffleMode();
        Playlist newPlaylist = Audio615654_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          Audio615654.this.playlist = newPlaylist;
          Audio615654.this.playlist.repeatMode = repeatMode;
          Audio615654.this.playlist.shuffleMode = shuffleMode;
          Audio615654.this.syncServicePlaylist(Audio615654.this.playlist);
          Audio615654.this.refreshList();
          Audio615654.this.updateModeIcons();
          if (pushToService != 0)
          {
            Audio615654.this.audioService.setPlaylist(Audio615654.this.playlist);
            Audio615654.this.audioService.playerType = 0;
          }
        }
        // Expansion finished, so the refresh progress stops even when no playlist came back.
        Audio615654.this.stopRefreshAction();
        return;
      }
      if ((!"com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusExtra = intent.getStringExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.STATUS");
        if (statusExtra != null)
        {
          // valueOf throws IllegalArgumentException for a status string that is not a
          // PlaylistStatus name. Only ERROR_EXPANDING changes anything; saving and loading errors
          // are ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Audio615654.this.stopRefreshAction();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Mirrors player service broadcasts into the controls, but only while the service is playing
   * this screen's list.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts about another list are ignored, so a different screen's playback never changes
      // these controls.
      if (!Audio615654.this.isPlayingPlaylist()) {
        return;
      }
      if ("com.calvetia.ustad.DasadLatif.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.STATE");
        intent.getIntExtra("com.calvetia.ustad.DasadLatif.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(state))
        {
          // Preparing shows the new title and the pause button and zeroes the progress, so the old
          // position is not shown during loading.
          case Preparing:
            if (Audio615654.this.audioService != null) {
              Audio615654.this.setTrackTitle(Audio615654.this.audioService.getNowPlayingText());
            }
            Audio615654.this.updatePlayButtons(true);
            Audio615654.this.resetBlink();
            if (Audio615654.this.seekBar != null) {
              Audio615654.this.seekBar.setProgress(0);
            }
            Audio615654.this.setTimeCurrent("0:00");
            break;
          case Stopped:
            Audio615654.this.resetProgress();
            Audio615654.this.updatePlayButtons(false);
            Audio615654.this.resetBlink();
            // Stopping blanks the title unless it already shows no_track, leaving only the
            // no_track text in place.
            if ((Audio615654.this.statusText != null) && (!Audio615654.this.statusText.equals(Audio615654.this.getString(R.string.no_track)))) {
              Audio615654.this.setTrackTitle("");
            }
            break;
          // Playing goes through updateControls, which also restarts the one-second progress loop
          // that ended when playback paused or stopped.
          case Playing:
            Audio615654.this.updateControls();
            Audio615654.this.updatePlayButtons(true);
            Audio615654.this.resetBlink();
            break;
          // Paused shows the play button and blinks the current time until playback resumes or
          // stops.
          case Paused:
            Audio615654.this.updatePlayButtons(false);
            Audio615654.this.startBlink();
            break;
          default:
            break;
        }
        // The rows are redrawn after every state change, so the per-row state shown by the adapter
        // follows the service.
        RecyclerView.Adapter adapter = Audio615654.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Seek confirmations set the bar and label directly, in the same units the service reports.
      if ("com.calvetia.ustad.DasadLatif.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio615654.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.calvetia.ustad.DasadLatif.extra.SEEK_POSITION", 0);
          Audio615654.this.seekBar.setProgress(position);
          Audio615654.this.setTimeCurrent(Audio615654.formatTime(position));
        }
        return;
      }
      if ("com.calvetia.ustad.DasadLatif.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          // Non-empty text is blanked while the service is stopped and the title is not already
          // no_track; empty or missing text shows no_track.
          if ((Audio615654.this.audioService != null) && (Audio615654.this.audioService.getState() == AudioService.PlayerState.Stopped) && (Audio615654.this.statusText != null) && (!Audio615654.this.statusText.equals(Audio615654.this.getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = Audio615654.this.getString(R.string.no_track);
        }
        Audio615654.this.setTrackTitle(text);
        return;
      }
      // Only ERROR changes the screen, by showing its message as the title; TRACK_CHANGED falls
      // through without action.
      if ((!"com.calvetia.ustad.DasadLatif.broadcast.TRACK_CHANGED".equals(action)) && ("com.calvetia.ustad.DasadLatif.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio615654.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache service's item states in line with the files on disk and the player state
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Must be set before execute. doInBackground reads the activity's playlist and both services
     * from a background thread.
     */
    Audio615654 activity;

    /**
     * Walks every playlist item once, stopping early when cancelled. With a player service it also
     * brings each item's play status in line with the service; without one it only checks cached
     * files against the disk. It returns whether any item changed.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      if ((this.activity.playlist != null) && (this.activity.cacheService != null))
      {
        // Both flags are read once per run, so a change in storage or settings during the loop is
        // seen only on the next run.
        boolean storageAvailable = CachePrefs.isCacheAvailable();
        boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean isCurrentPlaylist = this.activity.playlist.isSameList(this.activity.audioService.getPlaylist());
          // For a list the service is not playing, AudioItem.none() is used, so no item in this
          // list counts as current.
          AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.none();
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem trackItem = this.activity.playlist.getItem(i);
            if (trackItem != null)
            {
              String uri = trackItem.uri;
              boolean isCurrent = trackItem.matches(currentItem);
              if (this.activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  // Example: an item marked cached whose file is gone, or while cache storage is
                  // unavailable, is marked not cached.
                  if (!((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    this.activity.cacheService.setCached(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // An item reported DOWNLOADED but not marked cached becomes cached if its file
                  // exists; otherwise its status goes back to NONE.
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.cacheService.setCached(uri, true);
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items are downloaded only when auto download is on, and only if cacheable
                // and not live; the state read here is from the CacheItem fetched above.
                if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((trackItem.isCacheable()) && (!trackItem.type.isLiveStream())) {
                    this.activity.cacheService.download(trackItem.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrent)))
                {
                  // PLAYING or STREAMING left on any item other than the current track of the list
                  // being played is reset to STOPPED.
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's status follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if ((isCurrentPlaylist) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // Neither playing nor paused, for example stopped or preparing: the current
                  // item's status is left as it is.
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.activity.cacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the player service only the file-based checks run; items whose cache entry
          // already agrees with the disk are skipped without marking a change.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem trackItem = this.activity.playlist.getItem(i);
            if (trackItem != null)
            {
              String uri = trackItem.uri;
              if (this.activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    continue;
                  }
                  this.activity.cacheService.setCached(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.cacheService.setCached(uri, true);
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // The rows are redrawn only when something changed and the task was not cancelled, for
      // example by onStop.
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
