/*
 * An IntentService that runs load, expand and save requests for a playlist one at a time on its
 * worker thread, keeping the working playlist in a static field that other components read and
 * replace. A load reads a file through Playlist.PlaylistLoader, rejects it as stale when it is
 * older than a maximum age, and on success makes it the current playlist. An expand builds a new
 * playlist from the current one plus tracks named by four string-array resources, and can chain
 * into a save; a save writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so static helpers can query progress from any
 * context, and outcomes go out as local broadcasts. Cancel requests skip the queue in
 * onStartCommand and set flags that the worker checks after loading or building.
 */
package com.calvetia.ustad.DasadLatif;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads a playlist from a file, expands it with tracks from string array
 * resources and saves it to a file. The current state is kept in shared preferences and
 * results are reported through local broadcasts.
 */
public class Audio615657_PlaylistManager extends IntentService {
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvetia.ustad.DasadLatif.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.calvetia.ustad.DasadLatif.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.calvetia.ustad.DasadLatif.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvetia.ustad.DasadLatif.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When this extra is absent, a load uses one day; zero or a negative value turns the age check
     * off entirely.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.calvetia.ustad.DasadLatif.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvetia.ustad.DasadLatif.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PREFERENCE_NAME = "com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager";
    public static final String PREFERENCE_STATUS = "STATUS";
    public static final String EXTRA_FILENAME = "com.calvetia.ustad.DasadLatif.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.calvetia.ustad.DasadLatif.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.calvetia.ustad.DasadLatif.PlaylistManager.extra.STATUS";
    /**
     * Static, so it is shared across service instances; expand and save read it, and successful
     * loads and expands replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Passes a maximum age of 0, so a file of any age is accepted, unlike a load intent without
     * this extra, which defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio615657_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio615657_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change its state
     * while the worker thread uses it; both loads and saves assign it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Loads a playlist from a file and updates the {@code status} of this
     * service.
     *
     * @param filename The playlist file's name.
     * @param maxAge The maximum age of the file in milliseconds, or 0 for no limit.
     * @return The playlist object or null if loading fails, is cancelled,
     * or the playlist file is older than {@code maxAge}.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader replaces the field on each call, so a cancel request arriving now reaches
        // this load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The start time is taken before loading, so the file's age is measured from when
                // the request began.
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed, null is returned and the status set by
                // the caller is left unchanged.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: start 1,000,000 and lastModified 900,000 give an age of 100,000 ms,
                    // which is fresh under a one-day limit; a negative age (modified after the
                    // start) counts as stale whenever a limit is set.
                    long fileAge = startTimeMillis - loader.lastModified;
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                                setStatus(PlaylistStatus.STALE);
                                playlist = null;
                    } else {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // makes it current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Set only by a cancel request; once true it stays true for this instance, so later load and
     * expand requests handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Reads the persisted status rather than the field, so any component can query it without a
     * service instance; if the key is absent, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus;
        currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFERENCE_STATUS)) {
                String statusString = sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
                // setStatus always stores an enum constant's name, so the stored string maps back
                // to a constant here.
                currentStatus = PlaylistStatus.valueOf(statusString);
            }
        }
        return currentStatus;
    }
    public static final String ACTION_LOAD = "com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.action.EXPAND";
    private volatile Playlist.PlaylistBuilder expander;
    public static final String ACTION_SAVE = "com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.broadcast.ERROR";
    /**
     * The action and broadcast strings begin with this prefix; the extra keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.calvetia.ustad.DasadLatif.Audio615657.PlaylistManager.";
    }
    /**
     * Mirrors the last status written to preferences; broadcastError, the not-loaded broadcast and
     * onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
      public Audio615657_PlaylistManager() {
          super("Audio615657_PlaylistManager");
    }
    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast; otherwise the playlist is wrapped in a loader and written, ending in SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the shared field is why onDestroy checks for SAVING
            // before cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
            } else {
                try {
                    loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    /**
     * commit writes synchronously, so the new status is stored before this returns and later
     * readStatus calls see it; callers set the status before broadcastError, which copies it into
     * the broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREFERENCE_STATUS, newStatus.name());
                preferencesEditor.commit();
            }
        }

    }
    /**
     * The broadcast carries the current status so receivers can tell which operation failed;
     * filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorBroadcast);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These three helpers read the persisted status, so they reflect the last state written by any
     * instance of this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audio615657_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = Audio615657_PlaylistManager.readStatus(contextWrapper);
        return ( (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = Audio615657_PlaylistManager.readStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it is created here, before the framework
        // hands any intent to onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader that is still loading or parsing is marked cancelled, unless the status is
        // SAVING, in which case it belongs to a save and is left to finish.
        if ((PlaylistStatus.SAVING != status)
                && (loader != null)
                && (loader.isLoading() || loader.isParsing())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is pending or running is cancelled the same way.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Handles the load, expand and save requests one at a time on the worker thread.
     * Results are reported to the caller through local broadcasts.
     *
     * @param workIntent incoming request from another component of the app
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
            return;
        }
        // One action is handled per call; requests queue and run one at a time on the worker
        // thread.
        final String action = workIntent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is missing altogether.
            final long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // An empty or missing filename is rejected before any file access.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation outranks the result: even a successfully loaded playlist is discarded
            // and reported as CANCELLED_LOADING, and a cancelled earlier expander also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast is sent, so receivers
                    // that call getCurrentPlaylist see the new one.
                    Audio615657_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                Intent notLoadedBroadcast = new Intent();
                notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(notLoadedBroadcast);
            }
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding starts from whatever the last load, expand or setCurrentPlaylist left;
            // with none, the request ends in ERROR_EXPANDING.
            Playlist sourcePlaylist = currentPlaylist;
            String sourcePlaylistId = null;
            Playlist expandedPlaylist = null;
            if (sourcePlaylist!= null) {
                sourcePlaylistId = sourcePlaylist.id;
                // All four resource IDs must be supplied as string-array resources, since 0 is not
                // a valid resource ID.
                final int filesResID = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Saving is requested only when the flag is set and the filename is not empty; a
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder reuses the source's id and name, and the fields copied below
                        // carry over its folder, source, tags, category and owner, so the expanded
                        // playlist keeps the source's identity.
                        this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                sourcePlaylist.name);
                        if (this.expander == null) {
                        } else {
                            String[] filesArray = resources.getStringArray(filesResID);
                            String[] titlesArray = resources.getStringArray(titlesResID);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResID);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResID);
                            this.expander.folder = sourcePlaylist.folder;
                            this.expander.source = sourcePlaylist.source;
                            this.expander.tags = sourcePlaylist.tags;
                            this.expander.category = sourcePlaylist.category;
                            this.expander.ownerClassName = sourcePlaylist.ownerClassName;
                            expandedPlaylist = expander.withTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
                // A cancellation during building overrides the result, so a built playlist is
                // dropped and CANCELLED_EXPANDING is reported.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified first; then the expanded playlist becomes
                        // current and is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio615657_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        // The save runs afterwards on the same worker thread, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                                    savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }

                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the current playlist holds at this moment, which may be the result of
            // an earlier load or expand.
            setStatus(PlaylistStatus.SAVING);
            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {

        }

    }
    /* A cancel request is handled here, before it is queued, so that the running
     * load or expand work can be stopped.
     */
    @Override
    public int onStartCommand(Intent intent, int iFlags, int iStartID) {
        // Runs on the main thread, so a cancel request reaches the running work at once instead of
        // waiting behind it in the queue.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy's cleanup.
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed on to the superclass, which queues it
        // for onHandleIntent.
        return super.onStartCommand(intent, iFlags, iStartID);
    }
}
