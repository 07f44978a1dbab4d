/*
 * Shows a track list and a bottom player bar that drive a separate audio playback service, and
 * keeps the list, the service's playlist and a download cache in step. onCreate builds the
 * playlist from bundled resource arrays, or asks a playlist manager service to load or expand it;
 * the manager's results come back as local broadcasts to PlaylistManagerReceiver, which installs
 * the list and hands it to the playback service. onStart binds the playback and cache services and
 * registers the receivers, and onStop saves, unbinds and unregisters, so the service fields are
 * meaningful only between those two calls. Player broadcasts update the seek bar, time labels and
 * play/pause buttons, while context-menu actions set tones after a write-settings and storage
 * permission chain, share tracks, fetch track info through dialogs or control caching. Shuffle and
 * repeat modes are stored in shared preferences and copied onto both the local playlist and the
 * service's copy.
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

public class Audio615657 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackLongClickListener
{
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** The chosen toolbar swatch color. */
    private int toolbarColor;

    /** App name string resource ID. */
    int appNameRes = -1;

    /** If not -1, a request for permission is pending. */
    private int pendingRequest = -1;

    /** Track index for the pending request. */
    private int pendingIndex = -1;

    /** The current player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** A toast object. */
    private Toast toast = null;

    /** Tint for active controls. */
    private int activeColor = 0xDFFFFFFF;

    /** Tint for inactive controls. */
    private int inactiveColor = 0xDFFFFFFF;

    /** True when bound to audio playback service. */
    private boolean serviceBound = false;

    /** Audio playback service binding in progress. */
    private boolean serviceBinding = false;

    /** True when the ringtone functions are enabled. */
    private boolean ringtoneEnabled = true;

    /** True when the notification functions are enabled. */
    private boolean notificationEnabled = true;

    /** True when the alarm functions are enabled. */
    private boolean alarmEnabled = true;

    /** True when the share functions are enabled. */
    private boolean shareEnabled = true;

    /** True when the "share" icon is visible */
    private boolean showShare = true;

    /** The text of the "status bar." */
    private String statusText;

    /** Toggled on each blink tick. */
    private boolean blinkOn = false;

    /** Posts work to the UI thread. */
    private final Handler handler = new Handler();

    /** Current display rotation. */
    private int rotation = -1;

    /** Track to play automatically, or -1. */
    private int autoPlayTrack = -1;

    /** Play the first track once the playlist is ready. */
    private boolean autoPlayPending;

    /** Stored in the app's prefs: the playlist mode (shuffle or normal) */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /** Stored in the app's prefs: the repeat mode (off, one item, or all items) */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /** True while the activity is retained across a configuration change. */
    private boolean retainingConfig;

    /** List of playlist items. */
    private Playlist playlist;

    /** Is this playlist capable of being "expanded?" */
    private boolean playlistExpandable;

    /** List widget. */
    protected RecyclerView recycler;

    /** Global instance of the LayoutManager that controls the RecyclerView display. */
    protected LinearLayoutManager layoutManager;

    /** Refresh icon item. */
    private MenuItem refreshItem;

    /**
     * Set by showRefresh when the refresh menu item does not exist yet, so onCreateOptionsMenu can
     * start the spinner once the menu is built; cleared by hideRefresh and carried across
     * recreation in the saved state.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist has
     * to be loaded or expanded by the playlist manager rather than built purely from resources.
     */
    private boolean needRefreshAction;

    /** The play button. */
    private ImageButton playButton;

    /** The pause button. */
    private ImageButton pauseButton;

    /** The "current track" time field. */
    private TextView currentTimeView;

    /** The "total time" field. */
    private TextView totalTimeView;

    /** The track title field. */
    private TextView titleView;

    /** The seek bar. */
    private SeekBar seekBar;

    /** The audio playback service. */
    private AudioService audioService;

    /** The AudioCacheService for this context. */
    private AudioCacheService cacheService;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters it and nulls it, so a repeated onStart
     * cannot register it twice.
     */
    private AudioServiceReceiver serviceReceiver;

    /**
     * Receives load, expand, save and error results from the playlist manager service for this
     * screen's playlist.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives the result broadcasts that SetRingtoneService sends after setRingtone has started
     * it.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Process-local broadcast bus, obtained in onCreate before any receiver is registered in
     * onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheController;

    /**
     * Background reconciliation of cache records with the playlist. A new task is started on every
     * cache-service connection, and the running one is cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /** True when this activity is bound to the AudioCacheService. */
    private boolean cacheBound;

    /** Connection to the audio playback service. */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs on the main thread once a bindService call from onStart or playTrack connects. It
        // reconciles the two playlists. If the service already holds a non-empty list that
        // isSameList reports equal to ours, the activity adopts the service's object. If the
        // service holds nothing, it receives ours. If it holds a different non-empty list, neither
        // side changes. Pending auto-play requests are handled afterwards.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is taken to be this app's LocalBinder and its serviceRef is unwrapped;
            // the audioService null checks below cover a null result.
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, so the seek bar, times and title show what the
            // service is already doing before the playlists are reconciled.
            updateControls();

            // A paused track of this list gets its blinking current-time label back, as the Paused
            // broadcast would give it while connected.
            if((audioService != null) && isPlayingCurrent() && (audioService.getState() == AudioService.PlayerState.Paused))
            {
                startBlink();
            }

            if((playlist != null) && (audioService != null))
            {
                Playlist playbackList = audioService.getPlaylist();

                if((playbackList != null) && (playbackList.size() != 0))
                {
                    // Ensure we're in sync.
                    if(playlist.isSameList(playbackList))
                    {
                        // After this assignment the activity and the service work on one Playlist
                        // object, so index changes made by either side are seen by the other.
                        playlist = playbackList;
                        audioService.playerType = 0;
                        audioService.setResumeOnStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();

                        if(adapter != null)
                        {
                            adapter.setPlaylist(playbackList);
                        }
                    }
                }

                else
                {
                    // Give the playback service the list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeOnStart(false);
                }

                // An explicit track from the launching intent takes priority over autoPlayPending.
                // Both are consumed here, so refreshList will not start the same track a second
                // time.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat icons are redrawn now that the connection is up; both modes
            // are read from the stored preferences first.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared here; serviceBinding and the audioService reference
            // are left as they are.
            serviceBound = false;
        }
    };

    /** Connection to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Once the cache service is bound, it first switches to the shared cache file and then
        // loads this screen's own cache file if one is present. Only after that is a new
        // PlaylistCacheTask started, so it works on the loaded records. The task reaches the
        // playlist and both services through the activity field set here.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadIfPresent("Audio615657_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio615657.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheController = null;
        }
    };

    /** The blink controller. **/
    private BlinkController blinker = new BlinkController
    (
        new Runnable()
        {
            // Runs on every blink tick and flips the current-time label between visible and
            // invisible. stopBlink forces the label visible again, so stopping mid-cycle never
            // leaves it hidden.
            @Override
            public final void run()
            {
                if(currentTimeView == null) return;

                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    );

    /** Updates the seekbar. */
    private Runnable progressUpdater = new Runnable()
    {
        // Polls the service position once a second. The chain ends when playback stops or pauses,
        // because the repost happens only while isPlaying is true; updateControls starts it again.
        // A position of -1 means none is known: the label shows 0:00 and the seek bar clamps the
        // negative value to its minimum.
        @Override
        public final void run()
        {
            if(audioService == null) return;

            // onStop nulls the cached seek bar, so a tick that fires afterwards does nothing.
            if(seekBar != null)
            {
                int ms = audioService.getPosition();

                if(ms != -1)
                {
                    seekBar.setProgress(ms);
                    Audio615657.this.setCurrentTime(formatTime(ms));
                }

                else
                {
                    seekBar.setProgress(ms);
                    Audio615657.this.setCurrentTime("0:00");
                }

                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * State for the track-info dialog (id 2) and its progress dialog (id 3). onSaveInstanceState
     * writes each of these and onCreate reads them back, so a rotation keeps the dialog content
     * and any request in flight.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    private View infoView;
    /**
     * The item whose info is being fetched. It is non-null while dialog 3 is up, and a recreation
     * restores it so the fetch is restarted.
     */
    AudioItem pendingItem;
    MetadataTask infoTask;
    /**
     * A URL for which metadata is not fetched: shouldFetchMetadata returns false for it, and
     * onPrepareDialog then shows the info dialog with empty metadata. Being volatile, a write from
     * another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Builds the analytics event name, which comes out as "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a millisecond count into label text through TimeFormatter. Polled positions, broadcast
     * positions and user drags all go through it.
     */
    private static String formatTime(int ms)
    {
        return TimeFormatter.format(ms);
    }

    /**
     * Builds the screen and decides where the playlist comes from. Unless the playlist manager is
     * already busy, a playlist that isExpandable reports as expandable is requested from the
     * manager asynchronously. Any other playlist is built here from four parallel resource arrays:
     * files, titles, descriptions and types. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio615657_activity_title);
        // The player controls arrive as a ViewStub. Setting the inflated id to NO_ID keeps the
        // inflated root's own id rather than replacing it, and a stub that yields nothing is
        // hidden.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);

        if(vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(ViewStub.NO_ID);
            if(vs.inflate() == null) vs.setVisibility(View.GONE);
        }

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if(prev != null) prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if(next != null) next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeat != null) repeat.setOnClickListener(this);

        // The recycler is used without a null check, unlike the control buttons. setHasFixedSize
        // tells it that its own size does not depend on the adapter's contents, so data changes
        // skip a full relayout.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 means the app name resource has not been looked up yet, so the lookup happens only
        // once per instance.
        if(appNameRes == -1) appNameRes = AppInfo.getAppNameResId(this);

        // Restores what onSaveInstanceState stored under the same keys. A restored status text is
        // shown at once, so the title does not go blank until the service reconnects.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();

        if(i != null)
        {
            // An AutoPlayTrack extra that is missing or -1 means no automatic playback. A value of
            // 0 or more is played once the service connects or the list refreshes.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the list source is chosen now. When it is already loading or
        // expanding for this screen, no second request is made and the result arrives through
        // PlaylistManagerReceiver.
        if(Audio615657_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio615657_track_types, R.array.Audio615657_track_files);

            if(playlistExpandable)
            {
                // There's a remote list to load. Load it.
                needRefreshAction = true;
                // The argument is the maximum age of the saved playlist file: one day
                // (DateUtils.DAY_IN_MILLIS) normally, and 0 while a track-info dialog is showing
                // or its item is pending.
                loadPlaylist((showingTrackInfo || (pendingItem != null)) ? 0 : DateUtils.DAY_IN_MILLIS);
            }

            else
            {
                // No need to load remote file.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio615657/playlist_1051038_893052_615657";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio615657_track_files, R.array.Audio615657_track_titles, R.array.Audio615657_track_descriptions, R.array.Audio615657_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        else
        {
            // On a fresh start with the manager busy, the expandable flag is computed here; after
            // a recreation the value restored from the bundle is kept. The spinner is shown only
            // while an expansion is running.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio615657_track_types, R.array.Audio615657_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audio615657_PlaylistManager.isExpanding(this)) showRefresh();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        if(display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyTheme to take the icon colors from the toolbar theme; a real color arrives
        // later through onToolbarSwatchReady.
        applyTheme(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown while
     * metadata is fetched. Contents are filled in onPrepareDialog rather than here, so one dialog
     * 2 object can be refilled for each track.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case 2: // Track info
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops recording
            // the scroll offset and a later recreation does not bring the dialog back.
            return new android.support.v7.app.AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();

        case 3: // Getting track info
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog abandons the fetch. The task is
                        // cancelled, pendingItem is cleared so a recreation does not restart it,
                        // and removeDialog discards the dialog so the next request builds a fresh
                        // one. Nothing happens when no task is running.
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;
            }

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Binds the playback and cache services and registers the three broadcast receivers. The flag
     * and null checks make a repeated onStart harmless, and onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first connection is still pending; onStop
        // clears both flags together.
        if((serviceBound == false) && (serviceBinding == false))
        {
            serviceBinding = true;
            // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent serviceIntent = new Intent("com.calvetia.ustad.DasadLatif.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if(cacheBound == false)
        {
            // cacheBound takes bindService's return value, so it is true from the moment the bind
            // is accepted, before onServiceConnected runs. A refused bind leaves it false, and the
            // bind is tried again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(serviceReceiver == null)
        {
            // Player broadcasts handled by AudioServiceReceiver, which drops all of them unless
            // the service is playing this screen's list.
            IntentFilter filter = new IntentFilter("com.calvetia.ustad.DasadLatif.broadcast.STATE_CHANGED");
            filter.addAction("com.calvetia.ustad.DasadLatif.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvetia.ustad.DasadLatif.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvetia.ustad.DasadLatif.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvetia.ustad.DasadLatif.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if(serviceReceiver != null) localBroadcastManager.registerReceiver(serviceReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.calvetia.ustad.DasadLatif.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calvetia.ustad.DasadLatif.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null)
        {
            // Playlist manager results; each action name carries this screen's Audio615657 prefix.
            IntentFilter filter = new IntentFilter("com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // This runs before the connection completes, when audioService may still be null, so the
        // controls start in their idle state.
        updateControls();
    }

    /**
     * Reverses onStart and persists the playlist. The save is skipped while the manager reports
     * that it is saving or expanding. titleView and seekBar are dropped so that updateControls
     * looks them up again next time.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable)
        {
            if(Audio615657_PlaylistManager.isSavingOrExpanding(this) == false)
            {
                savePlaylist();
            }
        }

        // The cache task is cancelled before the services are unbound; its loops check isCancelled
        // between tracks.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(serviceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * The share item is pinned to the action bar when showShare is set, and removed otherwise. The
     * refresh item is kept only when needRefreshAction is true, and if showRefresh ran before the
     * menu existed, the spinner is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShare)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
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

        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) showRefresh();
        }

        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;

        switch(itemId)
        {
        // This entry only shows the no_current_track toast; it does not scroll the list.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The scroll position is saved before expandPlaylist replaces the list, so refreshList can
        // scroll back to the same row.
        case R.id.refresh:
            savePosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Stop is sent as a service start command carrying the service's own stop action, and only
        // while a service reference exists.
        case R.id.stop:

            if(audioService != null)
            {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;

        // Handle shuffle-mode item clicks...
        case R.id.shuffle_mode_off:
        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            if(itemId == R.id.shuffle_mode_on) mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            break;

        // Handle repeat-mode item clicks...
        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;

        // The share text is chosen in priority order: the service's now-playing text plus the URI
        // of a remote current item, then a description of the playlist's current item, then a
        // generic line naming the app. For example, a now-playing text "Song" and a remote item
        // give the listening_to string for "Song", then a space, then the item's URI.
        case R.id.share:
            {
                String text = "";

                if((audioService != null) && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();

                    if((title != null) && (title.length() > 0))
                    {
                        // The no_track placeholder is not treated as a real title.
                        if(title.equals(getString(R.string.no_track)) == false)
                        {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if((audioItem != null) && audioItem.isRemote())
                    {
                        String url = audioItem.uri;
                        if(text.length() > 0) text += " ";
                        text += url;
                    }
                }

                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = describeItem(playlist.getCurrentItem());
                }

                if(text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
            }

        }

        if(handled)
        {
            return true;
        }

        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Expands the refresh item's action view to show loading. If the menu has not been created
     * yet, there is nothing to expand, so startProgressWhenReady records the request and
     * onCreateOptionsMenu replays it.
     */
    private void showRefresh()
    {
        boolean missedIt = true;

        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            missedIt = false;
        }

        startProgressWhenReady = missedIt;
    }

    /**
     * Collapses the spinner if it is present and clears the deferred request, so a later menu
     * build does not restart it.
     */
    private void hideRefresh()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Each time the menu opens, the check mark is put on the submenu entries that match the stored
     * shuffle and repeat modes. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if(subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem menuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if(menuItem != null) menuItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch(mode)
                {
                case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                }

                MenuItem menuItem = subMenu.findItem(menuItemId);
                if(menuItem != null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio615657_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The parent screen class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list scroll position is written on every pause, so refreshList can restore it on the
     * next build of the list.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /**
     * On return from the stopped state, an expandable list is refreshed according to the manager's
     * stored status. EXPANDED starts a new expansion, SAVED reloads the file with a one-day age
     * limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio615657_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every key that onCreate reads back. pendingItem is stored only when it is non-null,
     * and the info dialog's scroll offset only while the dialog is showing; otherwise onCreate
     * falls back to 0 for the offset.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && (infoView != null))
        {
            View infoScroll = infoView.findViewById(R.id.scrollview);

            if(infoScroll != null)
            {
                infoScrollY = infoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Stores, in the activity's own preferences, the first completely visible row (0 when there is
     * none), plus the playlist's player state name and current index. commit writes synchronously,
     * so the values are on disk when onPause returns.
     */
    private void savePosition()
    {
        if(layoutManager != null)
        {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(itemIndex == RecyclerView.NO_POSITION) itemIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putInt("listIndex", itemIndex);

                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy()
    {
        // The pending metadata fetch is cancelled, and the item and service references are dropped
        // before the base class tears down.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private boolean isPlayingCurrent()
    {
        // This check gates most control updates. It is true only when a service is connected, this
        // screen has a playlist, and isSameList reports it equal to the list the service plays. A
        // service playing another screen's list therefore leaves these controls idle.
        return (audioService != null) && (playlist != null) && (playlist.isSameList(audioService.getPlaylist()));
    }

    /** True unless the device reports no phone radio. */
    private boolean isPhoneCapable()
    {
        // A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE rules out the
        // ringtone option.
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the long-press menu for one row. The row position is stored as each entry's item id,
     * and the group id selects the action: 6 info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. A missing playlist or an invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if(playlist == null) return;
        if(playlist.isValidIndex(position) == false) return;

        AudioItem item = playlist.getItem(position);

        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Setting a ringtone needs a phone radio, so it is offered only when isPhoneCapable holds.
        if(ringtoneEnabled && isPhoneCapable())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if(notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if(alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if(shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id while the item id carries the track index. An item id of -1 is
     * not a track and goes to the base class. Each known group returns true, even when its flag is
     * off or the action could not be taken.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int track = item.getItemId();
        if(track == -1) return super.onContextItemSelected(item);

        switch(item.getGroupId())
        {
        case 1: // Set Ringtone
            if(ringtoneEnabled)
            {
                // Setting a tone needs two grants in order: system write-settings access first,
                // then storage permission. When write access is missing, requestWriteSettings
                // records the group and track, and onActivityResult resumes the chain.
                if(canWriteSettings())
                {
                    setRingtoneWithPermission(1, track);
                }

                else
                {
                    requestWriteSettings(1, track);
                }
            }

            return true;

        case 2: // Set Notification Tone
            if(notificationEnabled)
            {
                if(canWriteSettings())
                {
                    setRingtoneWithPermission(2, track);
                }

                else
                {
                    requestWriteSettings(2, track);
                }
            }

            return true;

        case 3: // Set Alarm Tone
            if(alarmEnabled)
            {
                if(canWriteSettings())
                {
                    setRingtoneWithPermission(3, track);
                }

                else
                {
                    requestWriteSettings(3, track);
                }
            }

            return true;

        // Sharing one row reuses describeItem, and an empty description becomes the generic app
        // line. A missing playlist or item gives an error toast instead.
        case 4: // Share
            if(shareEnabled)
            {
                Intent started = null;

                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);

                    if(audioItem != null)
                    {
                        String shareText = describeItem(audioItem);

                        if(shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                        }

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        started = shareIntent;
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

                if(started != null)
                {
                    startActivity(started);
                }
            }

            return true;

        // Info is fetched lazily: the item is parked in pendingItem, and showing dialog 3 triggers
        // onPrepareDialog, which starts the fetch.
        case 6: // Get track info
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(track);

                if(audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }

            return true;

        // Downloads the track and starts playing it when the download finishes. The play request
        // is wrapped in a PendingIntent that the cache service fires later. A second
        // PendingIntent, which reloads this screen's saved playlist file, rides along with it.
        // Each gets a fresh IdGenerator request code, because PendingIntents that differ only in
        // their extras count as the same one. Live streams and items that cannot be cached are
        // ignored.
        case 11: // Cache track and autoplay
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(track);

                if((audioItem != null) && audioItem.isCacheable() && (audioItem.type.isLiveStream() == false))
                {
                    int requestCode = IdGenerator.nextId();
                    Playlist current = playlist;
                    String title = audioItem.title;
                    Intent playerIntent = new Intent("com.calvetia.ustad.DasadLatif.audio.action.PLAY", null, this, AudioService.class);
                    playerIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.TRACK_INDEX", track);
                    playerIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.PLAYER_TYPE", 0);

                    if(current != null)
                    {
                        playerIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.PLAYLIST_ID", current.id);
                    }

                    playerIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.PLAYLIST_MANAGER_PREFIX", Audio615657_PlaylistManager.getActionPrefix());

                    if((title != null) && (title.isEmpty() == false))
                    {
                        playerIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio615657_PlaylistManager.createLoadIntent(this, "Audio615657_playlist.json");
                    playerIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                        playerIntent, 0);

                    // Without a PendingIntent, playback cannot be started later, so no download is
                    // requested.
                    if(autoPlayIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service is called directly. Otherwise the same request goes
                    // out as a DOWNLOAD intent that starts the service, with the pending playback
                    // attached as an extra.
                    if(cacheService != null)
                    {
                        cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                    }

                    else
                    {
                        Intent downloadIntent = new Intent("com.calvetia.ustad.DasadLatif.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                    }

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }

            return true;

        // Requests a download for one cacheable, non-live track: directly when the cache service
        // is bound, otherwise through a DOWNLOAD intent with AUTOPLAY set to false.
        case 12: // toggle cache start or cancel
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(track);

                if((audioItem != null) && audioItem.isCacheable() && (audioItem.type.isLiveStream() == false))
                {
                    if(cacheService != null)
                    {
                        cacheService.download(audioItem.uri);
                    }

                    else
                    {
                        Intent downloadIntent = new Intent("com.calvetia.ustad.DasadLatif.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }

            return true;

        case 13: // stop caching
            // Cancelling needs the bound service; this case has no intent fallback.
            if((playlist != null) && (cacheService != null))
            {
                AudioItem audioItem = playlist.getItem(track);
                if(audioItem != null) cacheService.cancelDownload(audioItem.uri);
            }

            return true;

        case 14: // play
        case 15: // play
            playTrack(track);
            eventName();
            getActivityTitleForAnalytics();
            return true;

        case 16: // pause
            // Pause and stop act only when the long-pressed row is the current index of the very
            // list the service is playing; any other row is ignored.
            if((audioService != null) && (playlist != null))
            {
                boolean same = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(track);

                if(same)
                {
                    audioService.playerType = 0;
                    audioService.setResumeOnStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }

            return true;

        case 17: // stop
            if((audioService != null) && (playlist != null))
            {
                boolean same = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(track);

                if(same)
                {
                    audioService.playerType = 0;
                    audioService.setResumeOnStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }

            return true;

        case 18: // reset
            // Reset rewinds the service to 0 when the row is the playing track and, if the cache
            // service is bound, zeroes the stored progress for the track's URI. For other rows
            // only the stored progress is zeroed. The list is redrawn only if something changed.
            if((audioService != null) && (playlist != null))
            {
                boolean changed = false;
                boolean same = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(track);

                if(same)
                {
                    audioService.playerType = 0;
                    audioService.setResumeOnStart(false);
                    audioService.seekTo(0);
                    if(cacheService != null) cacheService.setProgress(playlist.getTrackUri(track), 0);
                    changed = true;
                }

                else if(cacheService != null)
                {
                    cacheService.setProgress(playlist.getTrackUri(track), 0);
                    changed = true;
                }

                if(changed)
                {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
            }

            return true;

        case 19: // delete file
            // Deletes the cached file for the track, directly or through a DELETE intent when the
            // cache service is not bound.
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(track);

                if(audioItem != null)
                {
                    if(cacheService != null)
                    {
                        cacheService.deleteFile(audioItem.uri);
                    }

                    else
                    {
                        Intent deleteIntent = new Intent("com.calvetia.ustad.DasadLatif.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                        deleteIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }

            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets the active and inactive tints and applies them to the player controls. A color of -1
     * means the active color comes from the toolbar theme's primary icon color; when that theme
     * attribute is absent, the previous activeColor stays. The inactive color starts equal to the
     * active one and is replaced by the theme's secondary icon color when a theme exists. The
     * shuffle and repeat indicators get the inactive tint here, and the icon updaters retint them
     * by mode.
     */
    private void applyTheme(int color)
    {
        if(color == -1)
        {
            final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if(themeRes != 0)
            {
                color = ThemeUtils.getPrimaryIconColor(ThemeUtils.createThemedContext(this, themeRes));
                activeColor = color;
            }
        }

        else
        {
            activeColor = color;
        }

        inactiveColor = activeColor;
        final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if(themeRes != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.createThemedContext(this, themeRes), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null) trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null) currentTime.setTextColor(activeColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null) totalTime.setTextColor(activeColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        // A swatch of -1 leaves the control bar's background unchanged. Either way the controls
        // are retinted with the toolbar text color.
        if(swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        applyTheme(textColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Builds a line of the form title (artist, album, year), skipping empty parts, with the URI
     * appended for remote items, and wraps it in the listening_to string. For example, title
     * "Intro" with only the album "Live" set gives "Intro (Live)". An item without a title falls
     * back to its URI alone. When nothing is available, the empty string is returned unwrapped, so
     * callers can substitute the app line.
     */
    private String describeItem(AudioItem audioItem)
    {
        String text = "";

        if(audioItem != null)
        {
            String itemTitle = audioItem.title;

            if((itemTitle != null) && (itemTitle.length() > 0))
            {
                text = itemTitle;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean bArtist = ((artist != null) && (artist.length() > 0));
                boolean bAlbum = ((album != null) && (album.length() > 0));
                boolean bYear = ((year != null) && (year.length() > 0));

                if(bArtist || bAlbum || bYear)
                {
                    text += " (";

                    if(bArtist)
                    {
                        text += artist;
                        if(bAlbum) text += ", " + album;
                        if(bYear) text += ", " + year;
                    }

                    else if(bAlbum)
                    {
                        text += album;
                        if(bYear) text += ", " + year;
                    }

                    else if(bYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                // Remote items get their URI after any bracketed details, separated by a space.
                if(audioItem.isRemote())
                {
                    if(text.length() > 0) text += " ";
                    text += audioItem.uri;
                }
            }

            // There was no title, though.

            else
            {
                String url = audioItem.uri;

                if((url != null) && (url.length() > 0))
                {
                    text = audioItem.uri;
                }
            }
        }

        return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    }

    /**
     * For dialog 2 this fills the content from the info fields; for dialog 3 it starts the
     * metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
        case 2: // Track info
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its value is non-empty, and hides all three otherwise.
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if((showingTrackInfo == false) || (infoView == null)) break;
            TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
            if(titleText != null) titleText.setText((infoTitle == null) || (infoTitle.length() == 0) ?
                getString(R.string.track_has_no_title) : infoTitle);
            View artistHeading = infoView.findViewById(R.id.artist_heading);
            View artistLine = infoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);

            if((infoArtist != null) && (infoArtist.length() > 0))
            {
                if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if(artistLine != null) artistLine.setVisibility(View.VISIBLE);

                if(artistText != null)
                {
                    artistText.setText(infoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            else
            {
                if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                if(artistLine != null) artistLine.setVisibility(View.GONE);
                if(artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = infoView.findViewById(R.id.album_heading);
            View albumLine = infoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)infoView.findViewById(R.id.album_text);

            if((infoAlbum != null) && (infoAlbum.length() > 0))
            {
                if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if(albumLine != null) albumLine.setVisibility(View.VISIBLE);

                if(albumText != null)
                {
                    albumText.setText(infoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            else
            {
                if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                if(albumLine != null) albumLine.setVisibility(View.GONE);
                if(albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = infoView.findViewById(R.id.year_heading);
            View yearLine = infoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)infoView.findViewById(R.id.year_text);

            if((infoYear != null) && (infoYear.length() > 0))
            {
                if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if(yearLine != null) yearLine.setVisibility(View.VISIBLE);

                if(yearText != null)
                {
                    yearText.setText(infoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            else
            {
                if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                if(yearLine != null) yearLine.setVisibility(View.GONE);
                if(yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);

            if((infoShoutcast != null) && (infoShoutcast.length() > 0))
            {
                if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                if(shoutcastText != null)
                {
                    shoutcastText.setText(infoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            else
            {
                if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descHeading = infoView.findViewById(R.id.description_heading);
            View descLine = infoView.findViewById(R.id.description_line);
            TextView descText = (TextView)infoView.findViewById(R.id.description_text);

            if((infoDescription != null) && (infoDescription.length() > 0))
            {
                if(descHeading != null) descHeading.setVisibility(View.VISIBLE);
                if(descLine != null) descLine.setVisibility(View.VISIBLE);
                // Without a description view there is nothing to scroll, so the case ends here and
                // skips the scroll restore.
                if(descText == null) break;
                descText.setText(infoDescription);
                descText.setVisibility(View.VISIBLE);
                final ScrollView scroll = (ScrollView)infoView.findViewById(R.id.scrollview);

                if(scroll != null)
                {
                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling now would be clamped to the old content height.
                    scroll.post
                    (
                        new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scroll.scrollTo(0, infoScrollY);
                            }
                        }
                    );
                }
            }

            else
            {
                if(descHeading != null) descHeading.setVisibility(View.GONE);
                if(descLine != null) descLine.setVisibility(View.GONE);
                if(descText != null) descText.setVisibility(View.GONE);
            }

            break;

        case 3: // Get Track Info
            // Chooses the metadata source for pendingItem. Live streams are queried directly
            // unless their URL is the one in lastBadHtml, bundled assets are read from the app's
            // assets, and anything else is fetched over HTTP. The task kept in infoTask is the one
            // that cancelling dialog 3 aborts.
            final AudioItem track = pendingItem;

            if(track == null)
            {
                // With no item pending, the failure runnable is posted and no fetch is started.
                if(handler != null) handler.post(new Audio615657TrackInfoFailure(this));
                break;
            }

            if(track.type.isLiveStream())
            {
                if(shouldFetchMetadata(track.uri))
                {
                    pendingItem = track;
                    Audio615657StreamInfoListener getter = new Audio615657StreamInfoListener(this, track);
                    StreamMetadataTask task = new StreamMetadataTask(getter);
                    infoTask = task;
                    task.execute(new String[] { track.uri });
                }

                else
                {
                    // A stream URL equal to lastBadHtml skips the network, and the dialog shows at
                    // once with empty metadata.
                    showTrackInfo(track, TrackMetadata.empty());
                }

                break;
            }

            pendingItem = track;
            Audio615657TrackInfoCallback getter = new Audio615657TrackInfoCallback(this, track);

            if(track.isAsset())
            {
                AssetMetadataTask task = new AssetMetadataTask(getter);
                infoTask = task;

                try
                {
                    final String uri = track.uri;
                    final String playlistFolder = playlist.folder;
                    String assetPath = uri;

                    // Assets are addressed relative to the playlist folder when it has one; for
                    // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                    if((playlistFolder != null) && ("".equals(playlistFolder) == false))
                    {
                        assetPath = playlistFolder + "/" + uri;
                    }

                    AssetFileDescriptor afd = getAssets().openFd(assetPath);

                    task.execute(new AssetFileDescriptor[] { afd });
                }

                catch(IOException e)
                {
                    // An asset that cannot be opened clears the fetch state and posts the fallback
                    // runnable, which receives the track.
                    e.printStackTrace();
                    infoTask = null;
                    pendingItem = null;

                    if(handler != null)
                    {
                        handler.post(new Audio615657TrackInfoFallback(this, track));
                    }
                }

                break;
            }

            HttpMetadataTask task = new HttpMetadataTask(getter);
            infoTask = task;
            task.execute(new String[] { track.uri });
            break;
        }
    }

    /**
     * Called when a fetch completes. The task state is cleared at once, while the dialog swap is
     * posted to the main thread: the progress dialog is removed, the info fields are filled, the
     * scroll offset is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post
            (
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        setTrackInfo(item, metadata);
                        infoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        shouldFetchMetadata(item.uri);
                    }
                }
            );
        }
    }

    /** Fills the track info fields shown by the info dialog. */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String extra;

        // Non-empty metadata appends the song title after a blank line and builds a status block
        // line by line: online or offline, current and unique listeners, peak listeners, maximum
        // listeners and bitrate, joined with the platform line separator. The comparison is by
        // reference, so only the TrackMetadata.empty() instance itself counts as empty. Artist,
        // album and year are blanked in both branches, which keeps their sections hidden, and the
        // description comes from the item.
        if((metadata != null) && (metadata != TrackMetadata.empty()))
        {
            String delimiter = System.getProperty("line.separator");
            infoTitle = (metadata.getSongTitle().length() > 0 ?
                item.title + delimiter + delimiter + metadata.getSongTitle() : item.title);

            // Any non-zero status reads as online.
            extra = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            extra += delimiter;
            extra += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            extra += delimiter;
            extra += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            extra += delimiter;
            extra += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            extra += delimiter;
            extra += getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        else
        {
            infoTitle = item.title;
            extra = "";
        }

        infoShoutcast = extra;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    private boolean shouldFetchMetadata(String url)
    {
        // A null URL never qualifies; any other URL qualifies unless it equals the one recorded in
        // lastBadHtml.
        if(url == null) return false;
        if(url.equals(lastBadHtml) == false) return true;
        return false;
    }

    @Override
    public final void onTrackClick(final int position)
    {
        // A tap plays the tapped position. Negative positions, which RecyclerView reports for rows
        // that are no longer bound, are ignored.
        if(position < 0) return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local playlist's current index first, when a playlist exists, even if nothing can
     * be played yet. The item is looked up through the adapter, and without an item or a service
     * the call stops there. Otherwise the service gets the whole list and a play command with the
     * index. If the activity is not bound yet, it binds with the same intent, so
     * onServiceConnected refreshes the controls.
     */
    private void playTrack(int track)
    {
        if(playlist != null) playlist.setCurrentIndex(track);

        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(track) : null);

        if(item == null) return;
        if(audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setResumeOnStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.calvetia.ustad.DasadLatif.extra.TRACK_INDEX", track);
        startService(intent);
        titleView = null; // "updateControls()" needs to re-find all the views.

        if(serviceBound == false)
        {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        else
        {
            updateControls();
        }
    }

    /**
     * Looks up the seek bar again on each call and either mirrors the service's track or resets
     * everything to idle. Duration, position and title are copied only when the service is playing
     * this screen's list and is prepared. The maximum is the duration in milliseconds, so progress
     * values are millisecond positions too.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar == null) return;

        if((audioService != null) && isPlayingCurrent())
        {
            seekBar.setEnabled(true);

            if(audioService.isPrepared())
            {
                int max = audioService.getDuration();
                seekBar.setMax(max);

                // The title is overwritten only when the view has not been found yet, no text is
                // set, or the text is still the no_track placeholder. A message or stream title
                // set by a broadcast therefore stays in place.
                if((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if(pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int total = audioService.getDuration();
                if(total != -1) setTotalTime(TimeFormatter.format(total));
                else setTotalTime("0:00");

                // The once-a-second position poll starts only while the service is playing;
                // progressUpdater keeps itself going from there.
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener
            (
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; progress set by the poller or by broadcasts
                        // returns here. A drag while another list is playing moves only the label.
                        if(fromUser == false) return;

                        if(audioService == null)
                        {
                            return;
                        }

                        if(isPlayingCurrent())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(formatTime(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                }
            );

            updatePlayPause(audioService.isPlaying());
        }

        else
        {
            // The idle state: a disabled seek bar at 0, the play button shown, 0:00 for both
            // times, the no_track title, blinking stopped, and the list redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Validates the request and hands the work to SetRingtoneService. External storage must be
     * mounted and the index valid; live streams are refused, and a ringtone is refused on a device
     * without a phone radio. The item, the playlist folder and the RingtoneManager type are sent,
     * and the outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int track, int destination)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist == null)
            {
                Toast.makeText(Audio615657.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = (playlist.isValidIndex(track) ?
                playlist.getItem(track) : null);

            if(item == null)
            {
                Toast.makeText(Audio615657.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if(item.type.isLiveStream())
            {
                Toast.makeText(Audio615657.this,
                    getString(R.string.unable_to_set_live_stream, getTypeName(destination)),
                    Toast.LENGTH_LONG).show();
                return;
            }

            if(isPhoneCapable() == false && (destination == RingtoneManager.TYPE_RINGTONE))
            {
                Toast.makeText(Audio615657.this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.calvetia.ustad.DasadLatif.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.calvetia.ustad.DasadLatif.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.calvetia.ustad.DasadLatif.SetRingtoneService.RINGTONE_TYPE", destination);
            startService(intent);
        }

        else
        {
            Toast.makeText(Audio615657.this,
               getString(R.string.unable_to_set_no_external_storage, getTypeName(destination)),
               Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, redraws the icon, stores
     * the mode name and shows the toast text if one is given. The local list is reshuffled each
     * time SHUFFLE is chosen; the service's list is shuffled only when hasSameOrder reports that
     * it differs from the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String text)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist playbackList = (audioService != null ? audioService.getPlaylist() : null);

        if(playbackList != null)
        {
            playbackList.shuffleMode = newMode;

            if(newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean same = (playlist != null ? playbackList.hasSameOrder(playlist) : false);
                if(same == false) playbackList.shuffle();
            }
        }

        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        if((text != null) && (text.length() > 0)) showToast(text);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        // Enum valueOf throws for an unknown stored name instead of returning null, so the
        // fallbacks below are reached only when no preferences object is available. When nothing
        // is stored, the default SEQUENTIAL name is parsed.
        if(prefs != null) result = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if(result == null)
        {
            if(playlist != null) result = playlist.shuffleMode;
            else if(audioService != null) result = audioService.getShuffleMode();
            else result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * SEQUENTIAL restores the shuffle drawable with the inactive tint. SHUFFLE keeps the current
     * drawable and uses the active tint. Any other value gets the inactive tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        int color = 0;

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle == null) return;

        switch(mode)
        {
        case SEQUENTIAL:
            shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveColor;
            break;

        case SHUFFLE:
            color = activeColor;
            break;

        default:
            shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service receives the mode through its own setter, while the local list's field is set
     * directly. The mode name is then stored under PREF_REPEAT_MODE, so getRepeatMode returns it
     * on the next start.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String text)
    {
        if(audioService != null) audioService.setRepeatMode(newMode);
        if(playlist != null) playlist.repeatMode = newMode;
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if((text != null) && (text.length() > 0)) showToast(text);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        // Parsed the same way as in getShuffleMode, with OFF as the default name.
        if(prefs != null) result = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        if(result == null)
        {
            if(playlist != null) result = playlist.repeatMode;
            else if(audioService != null) result = audioService.getRepeatMode();
            else result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint. ONE_TRACK switches to the
     * repeat-one drawable, and ALL_TRACKS keeps the plain one; both end with the active tint
     * applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        int color = 0;

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat == null) return;

        switch(mode)
        {
        case OFF:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = inactiveColor;
            break;

        case ALL_TRACKS:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = activeColor;
            break;

        case ONE_TRACK:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = activeColor;
            break;

        default:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateModeIcons()
    {
        // Both icons follow the stored preferences, which getShuffleMode and getRepeatMode consult
        // first.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view is missing, so the text survives recreation
        // and can be compared with no_track elsewhere.
        statusText = title;

        // titleView is cached, but playTrack and onStop null it, which forces a fresh lookup.
        if(titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if(titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /** Sets the "current time" text field to the specified string. */
    private void setCurrentTime(String time)
    {
        // The label is looked up once and cached; the blink runnable and stopBlink act on this
        // same cached view.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /** Resets the seek bar and the current time to zero. */
    private void resetProgress()
    {
        // Falls back to a fresh lookup, because onStop nulls the cached seek bar.
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void startBlink()
    {
        if(blinker != null) blinker.start();
    }

    private void stopBlink()
    {
        // Without a label there is nothing to restore. With one, the blinker stops and the label
        // is forced visible, in case a tick left it hidden.
        if((blinker == null) || (currentTimeView == null)) return;
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void updatePlayPause(boolean isPlaying)
    {
        // A playing state is shown only when the service is playing this screen's list; otherwise
        // a true argument is downgraded to false. Exactly one of the play and pause buttons ends
        // up visible.
        if(isPlaying && isPlayingCurrent()) isPlaying = true;
        else isPlaying = false;

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the player bar. Play hands the service the local list and its current index, or 0
     * without a playlist. Prev and next go to the service only while it plays this list; otherwise
     * they move the local list's index and redraw the rows. Shuffle toggles between its two modes,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null) return;

        switch(view.getId())
        {
        case R.id.play:
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.calvetia.ustad.DasadLatif.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.calvetia.ustad.DasadLatif.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }

            break;

        case R.id.pause:
            if(audioService != null)
            {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }

            break;

        case R.id.stop:
            if(audioService != null)
            {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }

            break;

        case R.id.prev:
            if(isPlayingCurrent())
            {
                String action = audioService.getPrevAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
                break;
            }

            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if(adapter != null) adapter.notifyDataSetChanged();
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            break;

        case R.id.next:
            if(isPlayingCurrent())
            {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
                break;
            }

            if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if(adapter != null) adapter.notifyDataSetChanged();
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            break;

        case R.id.indicator_shuffle:
            Playlist.ShuffleMode oldShuffle = getShuffleMode();

            if(oldShuffle == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }

            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            break;

        case R.id.indicator_repeat:
            Playlist.RepeatMode oldRepeat = getRepeatMode();

            switch(oldRepeat)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }

            break;
        }
    }

    /** Toast "show." */
    private void showToast(String s)
    {
        // A single Toast object is reused, so each new mode message replaces the text of the one
        // before.
        if((s == null) || (s.length() <= 0)) return;
        if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if(toast != null)
        {
            toast.setText(s);
            toast.show();
        }
    }

    private String getTypeName(int type)
    {
        // Names the three RingtoneManager types that setRingtone receives; any other value throws,
        // and the callers in this class pass only those three.
        switch(type)
        {
        case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named preferences file, which is separate from the
        // activity's own preferences used by savePosition and refreshList.
        return getSharedPreferences("com.calvetia.ustad.DasadLatif.AudioActivity", MODE_PRIVATE);
    }

    /** Have we been granted permission to modify settings? */
    private boolean canWriteSettings()
    {
        // Below API level 23 (M) there is no runtime check for this access, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // the dialog without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        // The pending group and track are kept during the trip to system settings. Only a positive
        // answer keeps them; every other outcome resets both to -1.
        pendingRequest = requestCode;
        pendingIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequest = -1;
                    pendingIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    Uri uri = Uri.parse("package:com.calvetia.ustad.DasadLatif");
                    intent.setData(uri);
                    // Request code 50 links the return from the system settings screen to
                    // onActivityResult, and the package URI opens the page for this app.
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingRequest = -1;
                    pendingIndex = -1;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            // The user may come back without granting access, so write access is checked again. On
            // success the chain continues with the stored request; otherwise the stored request is
            // dropped.
            if(canWriteSettings())
            {
                if((pendingRequest != -1) && (pendingIndex != -1))
                {
                    setRingtoneWithPermission(pendingRequest, pendingIndex);
                }
            }

            else
            {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the tone-setting chain: storage permission. The group (1 ringtone, 2
     * notification, 3 alarm) is reused as the permission request code, which is how
     * onRequestPermissionsResult picks the tone type. When the platform asks for a rationale, the
     * request is made only after the user accepts the explanation dialog. With the permission
     * already granted, the tone is set at once and the pending values are reset.
     */
    private void setRingtoneWithPermission(int requestCode, final int trackIndex)
    {
        this.pendingRequest = requestCode;
        this.pendingIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequest = -1;
                            pendingIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio615657.this,
                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequest);

                            break;

                        default:
                            pendingRequest = -1;
                            pendingIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });

                return;
            }

            ActivityCompat.requestPermissions(Audio615657.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }

        switch(requestCode)
        {
        case 1:
            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }

        this.pendingRequest = -1;
        this.pendingIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The answer arrives with the request code given by setRingtoneWithPermission, and the
        // track comes from pendingIndex. A denial or an empty result array does nothing, and the
        // pending values are reset whatever the outcome.
        switch(requestCode)
        {
        case 1:
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequest = -1;
        pendingIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Asks the playlist manager to load this screen's saved playlist file, passing max_age as the
     * maximum-age extra in milliseconds. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long max_age)
    {
        Intent serviceIntent = new Intent("com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.action.LOAD", null,
            this, Audio615657_PlaylistManager.class);

        serviceIntent.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.FILENAME", "Audio615657_playlist.json");
        serviceIntent.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(serviceIntent);
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not in the intent,
     * so the slot is set before the SAVE command is started.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.action.SAVE", null, this,
            Audio615657_PlaylistManager.class);

        serviceIntent.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.FILENAME", "Audio615657_playlist.json");
        Audio615657_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist built here
     * with the stored modes, path and owner class name goes into the manager's shared slot, and
     * the array resource ids go into the intent. SAVE_AFTER_EXPANDING asks for the result to be
     * written to the playlist file. The spinner stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio615657_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio615657/playlist_1051038_893052_615657";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio615657_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.FILES_RES_ID", R.array.Audio615657_track_files);
        i.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio615657_track_titles);
        i.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio615657_track_descriptions);
        i.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio615657_track_types);
        i.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.FILENAME", "Audio615657_playlist.json");
        i.putExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefresh();
    }

    /**
     * Shows the current playlist. The adapter is created on the first call and reused afterwards,
     * and the scroll position from savePosition is restored. Pending auto-play starts only when
     * the service is stopped, or paused on a different list, so a track of this list that is
     * playing or paused is not interrupted. autoPlayTrack is consumed either way.
     */
    private void refreshList()
    {
        if(recycler == null) return;

        if(recycler.getAdapter() == null)
        {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio615657));
        }

        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();

            if(adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            int visible = prefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(visible);
        }

        // Without a connected service the auto-play values stay set, and onServiceConnected
        // handles them later.
        if((playlist != null) && (audioService != null))
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && (samePlaylist == false)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }

            else if(autoPlayPending)
            {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && (samePlaylist == false)))
                {
                    playTrack(0);
                }
            }

            else
            {
                return;
            }

            autoPlayPending = false;
        }
    }

    /** Hands a newly loaded playlist to the playback service, keeping the current track. */
    private void syncServicePlaylist(Playlist newList)
    {
        // Hands a newly loaded list to the service while keeping playback continuous. If the
        // service's list differs from the activity's previous list, it must at least be the same
        // list as newList; otherwise nothing changes. In that case the current track is carried
        // over. The service list's own index is used when it still points at the item the service
        // is playing; otherwise the item is searched for in newList, first as an item and then by
        // URI. Whenever the service had a list, its player state is copied onto newList.
        if((audioService == null) || (newList == null)) return;

        Playlist playbackList = audioService.getPlaylist();

        if(playbackList != null)
        {
            Playlist.prepareShuffle();

            if(playbackList.matches(playlist) == false)
            {
                if(playbackList.isSameList(newList) == false) return;

                int currentIndex = playbackList.getCurrentIndex();

                if((currentIndex == -1) || (AudioItem.areSame(playbackList.getItem(currentIndex), audioService.getCurrentItem()) == false))
                {
                    AudioItem serviceItem = audioService.getCurrentItem();

                    if(serviceItem != null)
                    {
                        currentIndex = newList.indexOfItem(serviceItem);
                        if(currentIndex == -1) currentIndex = newList.indexOfUri(serviceItem.uri);
                    }

                    else
                    {
                        currentIndex = -1;
                    }
                }

                if(newList.isValidIndex(currentIndex))
                {
                    newList.setCurrentIndex(currentIndex);
                }
            }

            newList.playerState = audioService.getState();
        }

        audioService.setPlaylist(newList);
        audioService.playerType = 0;
    }

    /** True when the cached file for the given name exists on disk. */
    private boolean isCachedFileAvailable(String fileName)
    {
        // A cache entry counts as available only with a bound cache service, a non-empty file
        // name, and an existing file at the path the service resolves for it.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Turns player broadcasts into control updates. Each broadcast is ignored unless the service
     * is playing this screen's list.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(isPlayingCurrent() == false)
            {
                return;
            }

            if("com.calvetia.ustad.DasadLatif.broadcast.STATE_CHANGED".equals(action))
            {
                // A change in the service state happened.

                String stateStr = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.STATE");
                intent.getIntExtra("com.calvetia.ustad.DasadLatif.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

                switch(state)
                {
                // While preparing, the pause button already shows and the position reads zero.
                case Preparing:
                    if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPause(true);
                    stopBlink();
                    if(seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                // On stop, the title is cleared unless it is the no_track placeholder.
                case Stopped:
                    resetProgress();
                    updatePlayPause(false);
                    stopBlink();

                    if(statusText != null)
                    {
                        if(statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                    }

                    break;

                case Playing:
                    // updateControls reads the duration again and restarts the position poll,
                    // which ended when playback paused.
                    updateControls();
                    updatePlayPause(true);
                    stopBlink();
                    break;

                case Paused:
                    updatePlayPause(false);
                    startBlink();
                    break;
                }

                // The rows are redrawn after every state change, so the adapter can show the new
                // state.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if(adapter != null) adapter.notifyDataSetChanged();
            }

            // The position changed.

            else if("com.calvetia.ustad.DasadLatif.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int progress = intent.getIntExtra("com.calvetia.ustad.DasadLatif.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(formatTime(progress));
                }
            }

            // The now-playing text changed.

            else if("com.calvetia.ustad.DasadLatif.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.NOW_PLAYING_TEXT");

                // An empty text means no track. While the service is stopped, a real text is
                // blanked unless the current title is the placeholder, as in the Stopped case
                // above.
                if((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }

                else if(audioService != null)
                {
                    AudioService.PlayerState state = audioService.getState();

                    if(state == AudioService.PlayerState.Stopped)
                    {
                        if(statusText != null)
                        {
                            if(statusText.equals(getString(R.string.no_track)) == false)
                            {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            }

            else if("com.calvetia.ustad.DasadLatif.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }

            else if("com.calvetia.ustad.DasadLatif.broadcast.ERROR".equals(action))
            {
                // An error happened. Notify the user.

                String message = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.ERROR_MESSAGE");

                if(message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs in the background after each cache-service connection and reconciles each playlist
     * track's cache record with the files on disk and with the service's playback. It reads the
     * activity's fields directly from the worker thread and checks isCancelled between tracks, so
     * onStop can stop it. The returned flag tells onPostExecute whether the rows need redrawing.
     */
    final class PlaylistCacheTask
        extends AsyncTask
    {
        Audio615657 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean notify = false;

            if((playlist != null) && (activity.cacheService != null))
            {
                boolean storageReady = CachePrefs.isCacheAvailable();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    boolean sameList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.none() is compared instead,
                    // so no track matches.
                    AudioItem audioItem = (sameList ? activity.audioService.getCurrentItem() : AudioItem.none());

                    for(int i = 0, size = activity.playlist.size(); (i < size) && isCancelled() == false; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;
                        String uri = item.uri;
                        boolean audioMatch = item.matches(audioItem);

                        if(activity.cacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // A record flagged as cached loses the flag when its file is gone or
                            // storage is unavailable. A DOWNLOADED record not yet flagged gains
                            // the flag when its file exists, and otherwise falls back to NONE.
                            if(cacheItem.cached)
                            {
                                if((storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) == false)
                                {
                                    activity.cacheService.setCached(uri, false);
                                    notify = true;
                                }
                            }

                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.cacheService.setCached(uri, true);
                                }

                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                notify = true;
                            }

                            // With auto-download on, queued tracks that are cacheable and not live
                            // start downloading. A record left PLAYING or STREAMING for a track
                            // that is no longer current becomes STOPPED.
                            CacheItem.CacheState state = cacheItem.state;

                            // A track left on "playing" or "streaming" that isn't current any more gets stopped.

                            if(autoDownload && (state == CacheItem.CacheState.QUEUED))
                            {
                                if(item.isCacheable() && (item.type.isLiveStream() == false))
                                {
                                    activity.cacheService.download(item.uri);
                                }
                            }

                            else if(((state == CacheItem.CacheState.PLAYING) ||
                                (state == CacheItem.CacheState.STREAMING)) && ((sameList == false) || (audioMatch == false)))
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                notify = true;
                            }
                        }

                        // The service's current track gets its live state: STREAMING or PLAYING
                        // while the service plays, PAUSED while it is paused. In any other service
                        // state its record is left alone.
                        if(sameList && audioMatch)
                        {
                            CacheItem.CacheState newState;

                            if(activity.audioService.isPlaying())
                            {
                                newState = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            }

                            else if(activity.audioService.isPaused())
                            {
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            else
                            {
                                continue;
                            }

                            activity.cacheService.setStatus(uri, newState);
                            notify = true;
                        }
                    }
                }

                else
                {
                    // Without a service only the file checks run, and no playback states are
                    // written.
                    for(int i = 0, size = activity.playlist.size(); (i < size) && isCancelled() == false; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;
                        String uri = item.uri;

                        if(activity.cacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if(cacheItem.cached)
                            {
                                if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) continue;
                                activity.cacheService.setCached(uri, false);
                            }

                            else
                            {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                                if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.cacheService.setCached(uri, true);
                                }

                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            notify = true;
                        }
                    }
                }
            }

            return new Boolean(notify);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;

            // A cancelled task changes nothing on screen, even if it had already updated records.
            if((isCancelled() == false) && result && (activity.recycler != null))
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.calvetia.ustad.DasadLatif.SetRingtoneService.RINGTONE_SET".equals(action) == false)
            {
                "com.calvetia.ustad.DasadLatif.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        /**
         * Applies the manager's results. For LOADED and EXPANDED, the new list is taken from the
         * manager's shared slot, the stored repeat and shuffle modes are applied, the service is
         * synced and the rows are refreshed. A failed load starts an expansion, and an expansion
         * error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String statusExtra;
            Playlist loadedList;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean ok = true;

            if("com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // ok is worked out against the previous list, before it is replaced. It is false
                // when there is no service or the service plays a different list, and only when it
                // is true does the service get the new list directly.
                if((audioService == null) ||
                    ((audioService.getPlaylist() != null) && (audioService.getPlaylist().isSameList(playlist) == false)))
                {
                    ok = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedList = Audio615657_PlaylistManager.getCurrentPlaylist();

                if(loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list is written back through the manager straight away.
                    savePlaylist();

                    if(ok)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // LOADED also refreshes the controls and brings back the blink for a paused
                    // track, as onServiceConnected does.
                    updateControls();

                    if((audioService != null) && isPlayingCurrent()
                        && (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        startBlink();
                    }
                }
            }

            // Load failed (no file there).

            else if("com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }

            // Playlist was expanded, so take the expanded Playlist object.

            else if("com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if((audioService == null) ||
                    ((audioService.getPlaylist() != null) && (audioService.getPlaylist().isSameList(playlist) == false)))
                {
                    ok = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedList = Audio615657_PlaylistManager.getCurrentPlaylist();

                if(loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if(ok)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no list.
                hideRefresh();
            }

            // Playlist was saved to file - do nothing.

            else if("com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if("com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.ERROR".equals(action))
            {
                statusExtra = intent.getStringExtra("com.calvetia.ustad.DasadLatif.PlaylistManager.extra.STATUS");

                if(statusExtra != null)
                {
                    // An unknown status name makes valueOf throw; save and load errors cause no
                    // action here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

                    switch(status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefresh();
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
