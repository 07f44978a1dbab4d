package com.calvetia.ustad.DasadLatif;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON (lead): playback is written by the "audio" helper
public class AudioService
  extends Service
{
  public enum PlayerState
  {
    Preparing, Playing, Paused, Stopped
  }

  public int playerType;
  private Playlist playlist;
  private PlayerState state = PlayerState.Stopped;

  @Override
  public IBinder onBind(Intent intent)
  {
    return new LocalBinder<AudioService>(this);
  }

  public static void onPlaylistLoaded(Playlist playlist) {}

  public static void onPlaylistExpanded(Playlist playlist) {}

  public Playlist getPlaylist() { return this.playlist; }

  public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

  public void setResumeOnStart(boolean resume) {}

  public PlayerState getState() { return this.state; }

  public boolean isPlaying() { return this.state == PlayerState.Playing; }

  public boolean isPaused() { return this.state == PlayerState.Paused; }

  public boolean isStopped() { return this.state == PlayerState.Stopped; }

  public boolean isPrepared() { return false; }

  public boolean isStreaming() { return false; }

  public AudioItem getCurrentItem() { return null; }

  public int getPosition() { return -1; }

  public int getDuration() { return -1; }

  public void seekTo(int position) { throw new UnsupportedOperationException(); }

  public String getNowPlayingText() { return ""; }

  public String getPlayAction() { return "com.calvetia.ustad.DasadLatif.audio.action.PLAY"; }

  public String getPauseAction() { return "com.calvetia.ustad.DasadLatif.audio.action.PAUSE"; }

  public String getStopAction() { return "com.calvetia.ustad.DasadLatif.audio.action.STOP"; }

  public String getNextAction() { return "com.calvetia.ustad.DasadLatif.audio.action.NEXT"; }

  public String getPrevAction() { return "com.calvetia.ustad.DasadLatif.audio.action.PREVIOUS"; }

  public void setRepeatMode(Playlist.RepeatMode mode) {}

  public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }

  public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
}
