/*
 * Commands arrive as intents in onStartCommand, and bound screens call the public getters and
 * setters. Playlist managers fill a static map of playlists by id. A PLAY that names a playlist
 * not yet in the map sends the request's load PendingIntent, then replays the PLAY when the
 * manager answers. playTrack resets the player, sets an asset or URL source and prepares it
 * asynchronously; onPrepared starts it, and onCompletion asks the playlist for the next track.
 * Changes and failures go out as local broadcasts.
 */
package com.calvetia.ustad.DasadLatif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// Plays the tracks of a playlist with a MediaPlayer; driven by intents and by the bound screens
public class AudioService
  extends Service
  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
  /**
   * Preparing spans prepareAsync to onPrepared; a pause in that span gives Paused with prepared
   * still false, and resume then returns to Preparing.
   */
  public enum PlayerState
  {
    Preparing, Playing, Paused, Stopped
  }

  private static final String PREFIX = "com.calvetia.ustad.DasadLatif.";
  static final String ACTION_START = PREFIX + "audio.action.START";
  static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
  static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
  static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
  static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
  static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
  static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  static final String EXTRA_STATE = PREFIX + "extra.STATE";
  static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
  static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
  static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
  private static final String CHANNEL_ID = "audio_playback";
  private static final int NOTIFICATION_ID = 1;

  // Playlists the playlist managers have loaded, by id
  private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();

  /**
   * Echoed in every state broadcast; a PLAY without PLAYER_TYPE keeps the previous value.
   */
  public int playerType;
  private Playlist playlist;
  private PlayerState state = PlayerState.Stopped;
  private MediaPlayer player;
  /**
   * Set in onPrepared and cleared by playTrack and releasePlayer; position, duration, seek and
   * pause use the player only while it is set.
   */
  private boolean prepared;
  private boolean streaming;
  private boolean resumeOnStart = true;
  private AudioItem currentItem = AudioItem.none();
  private String nowPlayingText = "";
  /**
   * The PLAY intent waiting for its playlist to load; only the latest one waits.
   */
  private Intent pendingPlay;
  private BroadcastReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * Null is ignored, and an id already in the map is replaced. The static map is guarded by its
   * own lock, which findLoadedPlaylist shares.
   */
  public static void onPlaylistLoaded(Playlist playlist)
  {
    if (playlist != null) {
      synchronized (loadedPlaylists)
      {
        loadedPlaylists.put(playlist.id, playlist);
      }
    }
  }

  // An expanded playlist replaces the one loaded before
  public static void onPlaylistExpanded(Playlist playlist)
  {
    onPlaylistLoaded(playlist);
  }

  private static Playlist findLoadedPlaylist(String id)
  {
    synchronized (loadedPlaylists)
    {
      return loadedPlaylists.get(id);
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new LocalBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_START.equals(action))
    {
      // START only resumes a paused track; it never starts a stopped or preparing one, and does
      // nothing once setResumeOnStart(false) was called.
      if ((this.resumeOnStart) && (this.state == PlayerState.Paused)) {
        resume();
      }
    }
    else if (ACTION_PLAY.equals(action))
    {
      handlePlay(intent);
    }
    else if (ACTION_PAUSE.equals(action))
    {
      pause();
    }
    else if (ACTION_STOP.equals(action))
    {
      stop();
    }
    else if (ACTION_NEXT.equals(action))
    {
      if (this.playlist != null) {
        // moveTo ignores an index of -1 from advance or previous.
        moveTo(this.playlist.advance(Playlist.AdvanceReason.MANUAL));
      }
    }
    else if (ACTION_PREVIOUS.equals(action))
    {
      if (this.playlist != null) {
        moveTo(this.playlist.previous());
      }
    }
    // Not sticky: if the system kills the service, it is not restarted and playback does not come
    // back by itself.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy()
  {
    // The receiver goes first, so a late playlist answer can no longer call handlePlay on a
    // destroyed service.
    unregisterPlaylistReceiver();
    releasePlayer();
    stopForeground(true);
    super.onDestroy();
  }

  // PLAY: resumes the paused track, or plays the track TRACK_INDEX of the playlist (the one PLAYLIST_ID names)
  private void handlePlay(Intent intent)
  {
    this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    // The map is searched only when PLAY names a different playlist; the same id keeps the current
    // object with its index and modes.
    if ((playlistId != null) && ((this.playlist == null) || (!playlistId.equals(this.playlist.id))))
    {
      Playlist loaded = findLoadedPlaylist(playlistId);
      if (loaded == null)
      {
        // handlePlay returns here and runs again with this same intent once the manager answers.
        waitForPlaylist(intent);
        return;
      }
      setPlaylist(loaded);
    }
    if (this.playlist == null) {
      return;
    }
    // A missing or invalid TRACK_INDEX falls back: with a valid current index of 3, track 3 plays;
    // with no valid current index, track 0 plays.
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    if (!this.playlist.isValidIndex(index)) {
      index = this.playlist.isValidIndex(this.playlist.getCurrentIndex()) ? this.playlist.getCurrentIndex() : 0;
    }
    // The requested item is already in the player: it is not restarted, only made current, and
    // resumed if paused.
    if ((this.state != PlayerState.Stopped) && (this.playlist.getItem(index).matches(this.currentItem)))
    {
      this.playlist.setCurrentIndex(index);
      if (this.state == PlayerState.Paused) {
        resume();
      }
      return;
    }
    playTrack(index);
  }

  // Asks the playlist manager to load the playlist the intent names, and plays once it is loaded
  private void waitForPlaylist(Intent intent)
  {
    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
    String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
    String title = intent.getStringExtra(EXTRA_TITLE);
    // Without a load intent and a manager prefix the playlist cannot be requested, so the failure
    // is reported at once with the title.
    if ((loadIntent == null) || (managerPrefix == null))
    {
      sendError(title);
      return;
    }
    this.pendingPlay = intent;
    if (title != null) {
      setNowPlayingText(title);
    }
    // Dropping the earlier receiver abandons any older PLAY that was still waiting, without an
    // error.
    unregisterPlaylistReceiver();
    // The manager's answers use its own prefix; any of the three ends the wait.
    IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
    filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(managerPrefix + "broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    this.playlistReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent broadcast)
      {
        Intent play = AudioService.this.pendingPlay;
        // Cleared first, so a second answer finds no pending intent and returns.
        AudioService.this.pendingPlay = null;
        unregisterPlaylistReceiver();
        if (play == null) {
          return;
        }
        // Success is judged by whether the playlist is now in the map, not by which of the three
        // actions arrived.
        if (findLoadedPlaylist(play.getStringExtra(EXTRA_PLAYLIST_ID)) != null) {
          // The playlist is now found, so this call plays instead of waiting again.
          handlePlay(play);
        } else {
          sendError(play.getStringExtra(EXTRA_TITLE));
        }
      }
    };
    // Registered before the load intent is sent, so an answer that comes back quickly is not
    // missed.
    this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
    try
    {
      loadIntent.send();
    }
    catch (PendingIntent.CanceledException e)
    {
      this.pendingPlay = null;
      unregisterPlaylistReceiver();
      sendError(title);
    }
  }

  private void unregisterPlaylistReceiver()
  {
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
  }

  // NEXT / PREVIOUS: plays the new current track, or just shows it in the list while nothing plays
  private void moveTo(int index)
  {
    if (index == -1) {
      return;
    }
    // While stopped nothing plays: TRACK_CHANGED and the state are broadcast so screens can show
    // the playlist's new current track.
    if (this.state == PlayerState.Stopped)
    {
      sendLocal(BROADCAST_TRACK_CHANGED);
      sendState();
      return;
    }
    playTrack(index);
  }

  private void playTrack(int index)
  {
    AudioItem item = this.playlist.getItem(index);
    if (item == null) {
      return;
    }
    this.playlist.setCurrentIndex(index);
    this.currentItem = item;
    this.prepared = false;
    this.streaming = !item.isAsset();
    // The player and its four listeners are set up once; later tracks reset it to idle so that a
    // new data source can be set.
    if (this.player == null)
    {
      this.player = new MediaPlayer();
      this.player.setOnPreparedListener(this);
      this.player.setOnCompletionListener(this);
      this.player.setOnErrorListener(this);
      this.player.setOnSeekCompleteListener(this);
    }
    else
    {
      this.player.reset();
    }
    // Example: an item with a null or empty title shows its uri instead.
    setNowPlayingText((item.title != null) && (item.title.length() > 0) ? item.title : item.uri);
    sendLocal(BROADCAST_TRACK_CHANGED);
    // Preparing is set before prepareAsync so that onPrepared starts the track; a pause in between
    // turns it into Paused, and the start is skipped.
    setState(PlayerState.Preparing);
    try
    {
      // The stream type has to be set before the player is prepared.
      this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      if (item.isAsset())
      {
        String folder = this.playlist.folder;
        // Example: folder audio and uri a.mp3 open the asset audio/a.mp3; a null or empty folder
        // opens a.mp3.
        String path = (folder != null) && (folder.length() > 0) ? folder + "/" + item.uri : item.uri;
        AssetFileDescriptor fd = getAssets().openFd(path);
        try
        {
          this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        finally
        {
          // The descriptor is closed even if setDataSource throws; the player does not need it
          // once the call returns.
          fd.close();
        }
      }
      else
      {
        this.player.setDataSource(item.uri);
      }
      this.player.prepareAsync();
      showNotification();
    }
    catch (IOException | IllegalArgumentException | IllegalStateException e)
    {
      e.printStackTrace();
      // Any failure to open or set the source ends in Stopped with an error broadcast.
      failTrack();
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    this.prepared = true;
    // Only a track still Preparing starts; one paused meanwhile stays paused with prepared true,
    // so resume starts it at once.
    if (this.state == PlayerState.Preparing)
    {
      mp.start();
      setState(PlayerState.Playing);
    }
  }

  // At a track's end the playlist's repeat and shuffle modes choose the next track, if any
  @Override
  public void onCompletion(MediaPlayer mp)
  {
    // A missing playlist or a -1 from advance ends playback and stops the service.
    int next = this.playlist != null ? this.playlist.advance(Playlist.AdvanceReason.END_OF_TRACK) : -1;
    if (next == -1)
    {
      stop();
      return;
    }
    playTrack(next);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    failTrack();
    // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
    // which would advance to the next track.
    return true;
  }

  @Override
  public void onSeekComplete(MediaPlayer mp)
  {
    Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sent after each seekTo completes, with the position the player reports at that time.
    intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
    this.broadcastManager.sendBroadcast(intent);
  }

  private void failTrack()
  {
    releasePlayer();
    stopForeground(true);
    setState(PlayerState.Stopped);
    sendError(this.nowPlayingText);
  }

  private void sendError(String title)
  {
    Intent intent = new Intent(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title != null ? title : ""));
    this.broadcastManager.sendBroadcast(intent);
  }

  // Plays the paused track on; one paused while preparing starts once prepared
  private void resume()
  {
    if (this.player == null) {
      return;
    }
    if (this.prepared)
    {
      this.player.start();
      setState(PlayerState.Playing);
    }
    else
    {
      // Not yet prepared: going back to Preparing lets onPrepared start the track.
      setState(PlayerState.Preparing);
    }
    showNotification();
  }

  private void pause()
  {
    // Only Playing or Preparing can pause; the player's pause is called only once it is prepared.
    if ((this.state == PlayerState.Playing) || (this.state == PlayerState.Preparing))
    {
      if (this.prepared) {
        this.player.pause();
      }
      setState(PlayerState.Paused);
      // false keeps the notification shown but lets the service leave the foreground.
      stopForeground(false);
    }
  }

  private void stop()
  {
    // Stopping when already stopped skips the release, but still removes the notification and ends
    // the service.
    if (this.state != PlayerState.Stopped)
    {
      releasePlayer();
      setState(PlayerState.Stopped);
    }
    stopForeground(true);
    stopSelf();
  }

  private void releasePlayer()
  {
    if (this.player != null)
    {
      this.player.release();
      this.player = null;
    }
    this.prepared = false;
  }

  // The foreground notification; a tap opens the playlist's own screen
  private void showNotification()
  {
    Notification.Builder builder;
    // Notification channels exist from API 26; creating one again with the same id leaves it as it
    // is, so this runs on every play.
    if (Build.VERSION.SDK_INT >= 26)
    {
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(this, CHANNEL_ID);
    }
    else
    {
      builder = new Notification.Builder(this);
    }
    builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name)).setContentText(this.nowPlayingText).setOngoing(true);
    // A tap opens the owner class only when it is known; FLAG_UPDATE_CURRENT reuses the one
    // PendingIntent with the latest extras.
    if ((this.playlist != null) && (this.playlist.ownerClassName != null))
    {
      Intent intent = new Intent();
      intent.setClassName(this, this.playlist.ownerClassName);
      intent.putExtra("fromNotification", true);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
    startForeground(NOTIFICATION_ID, builder.build());
  }

  private void setState(PlayerState newState)
  {
    this.state = newState;
    if (this.playlist != null) {
      // The playlist carries a copy of the state, which setPlaylist also sets on a new copy of the
      // same list.
      this.playlist.playerState = newState;
    }
    sendState();
  }

  private void sendState()
  {
    Intent intent = new Intent(BROADCAST_STATE_CHANGED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATE, this.state.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void setNowPlayingText(String text)
  {
    this.nowPlayingText = text;
    Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void sendLocal(String action)
  {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    this.broadcastManager.sendBroadcast(intent);
  }

  public Playlist getPlaylist()
  {
    return this.playlist;
  }

  // A new copy of the list being played takes over its player state
  public void setPlaylist(Playlist playlist)
  {
    if ((playlist != null) && (playlist.isSameList(this.playlist))) {
      playlist.playerState = this.state;
    }
    this.playlist = playlist;
  }

  // Whether a START intent resumes a paused track
  public void setResumeOnStart(boolean resume)
  {
    this.resumeOnStart = resume;
  }

  public PlayerState getState()
  {
    return this.state;
  }

  public boolean isPlaying()
  {
    return this.state == PlayerState.Playing;
  }

  public boolean isPaused()
  {
    return this.state == PlayerState.Paused;
  }

  public boolean isStopped()
  {
    return this.state == PlayerState.Stopped;
  }

  // True once the current track is prepared, until it stops
  public boolean isPrepared()
  {
    return this.prepared;
  }

  // True when the current track plays from a URL
  public boolean isStreaming()
  {
    return this.streaming;
  }

  public AudioItem getCurrentItem()
  {
    return this.currentItem;
  }

  public int getPosition()
  {
    return this.prepared ? this.player.getCurrentPosition() : -1;
  }

  public int getDuration()
  {
    return this.prepared ? this.player.getDuration() : -1;
  }

  public void seekTo(int position)
  {
    // Ignored until prepared; when the seek is done, onSeekComplete broadcasts the new position.
    if (this.prepared) {
      this.player.seekTo(position);
    }
  }

  public String getNowPlayingText()
  {
    return this.nowPlayingText;
  }

  public String getPlayAction()
  {
    return ACTION_PLAY;
  }

  public String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  public String getStopAction()
  {
    return ACTION_STOP;
  }

  public String getNextAction()
  {
    return ACTION_NEXT;
  }

  public String getPrevAction()
  {
    return ACTION_PREVIOUS;
  }

  public void setRepeatMode(Playlist.RepeatMode mode)
  {
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
  }

  public Playlist.RepeatMode getRepeatMode()
  {
    return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public Playlist.ShuffleMode getShuffleMode()
  {
    return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }
}
