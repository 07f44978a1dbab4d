/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, handling queued
 * intents one at a time on a worker thread. Every step records a PlaylistStatus both in the status
 * field and in private SharedPreferences, so static helpers such as getStatus can read progress
 * from other components, and outcomes go out as local broadcasts carrying filename, playlist id or
 * status extras. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * EXPAND and SAVE requests read, so those need a prior load or a call to setCurrentPlaylist.
 * Cancellation arrives through onStartCommand on the main thread and sets flags on the loader and
 * builder that the worker checks between steps.
 */
package com.calvetia.ustad.DasadLatif;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.calvetia.ustad.DasadLatif.Playlist.PlaylistBuilder;
import com.calvetia.ustad.DasadLatif.Playlist.PlaylistLoader;
import com.calvetia.ustad.DasadLatif.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio615654_PlaylistManager extends IntentService
{
   private static final String ACTION_PREFIX = "com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager.";
   
   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   
   /**
    * Broadcast actions build on ACTION_PREFIX, so for example the loaded broadcast is
    * ACTION_PREFIX + "broadcast.PLAYLIST_LOADED", while the extra keys use their own separate
    * prefix.
    */
   public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   
   
   // extras:
   public static final String ACTION_PREFIX_EXTRA = "com.calvetia.ustad.DasadLatif.PlaylistManager.extra.";
   public static final String EXTRA_STATUS = ACTION_PREFIX_EXTRA + "STATUS";
   public static final String EXTRA_FILENAME = ACTION_PREFIX_EXTRA + "FILENAME";
   public static final String EXTRA_MAX_AGE_MILLIS = ACTION_PREFIX_EXTRA + "MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID = ACTION_PREFIX_EXTRA + "PLAYLIST_ID";
   public static final String EXTRA_FILES_RES_ID = ACTION_PREFIX_EXTRA + "FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = ACTION_PREFIX_EXTRA + "TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";
   
   public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   
   
   /**
    * Written by onStartCommand and onDestroy on the main thread and read by onHandleIntent on the
    * worker thread, so volatile makes the writes visible across threads; status mirrors the last
    * value given to setStatus and feeds the STATUS extra of error and not-loaded broadcasts.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile PlaylistLoader loader;
   private volatile PlaylistBuilder expander;
   /**
    * Static so it outlives a single service instance: the IntentService is recreated for later
    * intents, yet EXPAND and SAVE still find the playlist loaded earlier in the same process.
    */
   private static Playlist currentPlaylist;
   
   private LocalBroadcastManager broadcastManager;
   
   public Audio615654_PlaylistManager()
   {
      super("Audio615654_PlaylistManager");
   }

   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null,
                                 context, Audio615654_PlaylistManager.class);

      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
      // maxAgeMillis > 0; an intent without this extra gets the 24-hour default instead.
      intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
      return intent;
   }

   
   /**
    * Returns null on every failure path: cancelled or failed loader (status left as the caller set
    * it, normally LOADING), stale file (STALE), missing file (NOT_FOUND) or I/O error
    * (ERROR_LOADING); only a successful build returns a playlist and sets FRESH.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      // load and parse
      Playlist playlist = null;
      loader = new PlaylistLoader();
      if(loader != null)
      {             
         try
         {
            // The time is taken before loading, so the time spent reading the file does not add to
            // the measured age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.isCancelled() || loader.isFailed())
               return playlist;
            
            // check age
            long age = now - loader.lastModified;
            // Example with the default max age of 86,400,000 ms: a file last modified 25 hours ago
            // gives age 90,000,000, which is larger, so the playlist is STALE; a timestamp in the
            // future gives a negative age and is also treated as stale.
            if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
            {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            
            playlist = loader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
         }
         catch(FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   
   
   /**
    * Reads the value setStatus stores under "STATUS"; when the key is absent it returns UNKNOWN,
    * otherwise valueOf maps the stored enum name back to its constant.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      
      SharedPreferences prefs = context.getSharedPreferences(
            "com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager",
            Context.MODE_PRIVATE);
      if(prefs != null)
      {
         if(prefs.contains("STATUS"))
         {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusStr);
         }
      }
      
      return result;
   }
   
   
   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }
   
   
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   
   
   /**
    * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
    * broadcast; otherwise the playlist is written through a PlaylistLoader wrapping it, and
    * success sets SAVED and broadcasts the filename.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if(playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendError(filename, null);
         return;
      }
      
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);
      if(loader == null)
         return;
      
      try
      {
         loader.save(Audio615654_PlaylistManager.this, filename);
         setStatus(PlaylistStatus.SAVED);
         
          // broadcast
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_SAVED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(EXTRA_FILENAME, filename);
         broadcastManager.sendBroadcast(intent);
      }
      catch(IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendError(filename, null);
      }
   }
   
   
   /**
    * commit writes synchronously, so once this returns any component calling getStatus sees the
    * new value; this runs on the worker thread, not the main thread.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences(
            "com.calvetia.ustad.DasadLatif.Audio615654.PlaylistManager",
            Context.MODE_PRIVATE);
      if(prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();
         if(edit != null)
         {
            edit.putString("STATUS", status.name());
            edit.commit();
         }
      }
   }
   
   
   /**
    * Error broadcasts carry the current status name so receivers can tell the cause apart;
    * filename and playlist id are added only when non-null.
    */
   private void sendError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if(filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if(playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }
   

   static Playlist getCurrentPlaylist() { return currentPlaylist; }


   @Override
   public void onCreate()
   {
      super.onCreate();
      // The broadcast manager must exist before any intent is handled; IntentService calls
      // onCreate before onHandleIntent, so every send finds it set.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   

   @Override
   public void onDestroy()
   {
      // A loader that is still reading or parsing is marked cancelled, but not while saving, so an
      // ongoing file write is not interrupted when the service is torn down.
      if(status != PlaylistStatus.SAVING && loader != null &&
         (loader.isLoading() || loader.isParsing()))
      {   
         loader.state = LoaderState.CANCELLED;
      }

      // technically IntentService cannot be cancelled, but we recognize ACTION_CANCEL
      if(expander != null && (expander.isRunning() || expander.isPending()))
         expander.cancel();
      
      super.onDestroy();
   }
   

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if(intent != null)
      {
         final String action = intent.getAction();
         if(ACTION_LOAD.equals(action))
         {
            // LOADING is stored before the filename is checked, so getStatus reports progress even
            // for requests that fail immediately.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the default max age is 24*60*60*1000 = 86,400,000 ms;
            // createLoadIntent passes 0 to accept a file of any age.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24*60*60*1000);
            if(filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               sendError(filename, null);
               return;
            }
            
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel seen after loading replaces whatever status loadPlaylist set with
            // CANCELLED_LOADING and reports an error instead of a result, even if a playlist was
            // built.
            if(cancelled || loader != null && loader.isCancelled() ||
               expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               sendError(filename, null);
               return;
            }
            
            if(playlist != null)
            {
             // broadcast
               if(playlist != null)
               {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is set before the broadcast goes out, so receivers that call
                  // getCurrentPlaylist get the new playlist.
                  currentPlaylist = playlist;
                  loadedIntent.putExtra(EXTRA_FILENAME, filename);
                  loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(loadedIntent);
               }
               return;
            }
         
          // failed to load
            
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
            // when the loader itself reported a failure.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
         }
         else if(ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if(playlist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendError(null, null);
               return;
            }
            final String playlistId = playlist.id;
            // The four extras name the string-array resources for files, titles, descriptions and
            // track types, in that order; a missing extra leaves 0.
            final int resIds[] = new int[4];
            resIds[0] = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            resIds[1] = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            resIds[2] = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            resIds[3] = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag set and a filename that is not the empty string; a null
            // filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filenameToSave) &&
                                          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // A cancel that arrived before this point stops the expansion before any resources are
            // read.
            Resources resources = cancelled ? null : getResources();
            if(cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendError(null, playlist.id);
               return;
            }
            
            Playlist expandedPlaylist = null;
            if(playlist != null && resources != null)
            {
               expander = new PlaylistBuilder(playlist.id, playlist.name);
               if(expander != null)
               {         
                  String[] filesArr = resources.getStringArray(resIds[0]);
                  String[] titlesArr = resources.getStringArray(resIds[1]);
                  String[] descriptionsArr = resources.getStringArray(resIds[2]);
                  String[] trackTypesArr = resources.getStringArray(resIds[3]);

                  // The builder gets only id and name through its constructor, so the remaining
                  // metadata is copied over to keep it on the expanded playlist.
                  expander.folder = playlist.folder;
                  expander.source = playlist.source;
                  expander.tags = playlist.tags;
                  expander.category = playlist.category;
                  expander.ownerClassName = playlist.ownerClassName;
                  expandedPlaylist = expander.withTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
               }
            }

            // The builder can be cancelled from onStartCommand or onDestroy while tracks are being
            // built; that result is then dropped and reported as CANCELLED_EXPANDING.
            if(expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendError(null, playlistId);
               return;
            }
            
            if(expandedPlaylist != null)
            {
               // Order on success: status EXPANDED, notify AudioService, replace currentPlaylist
               // and broadcast, then optionally save, so a save writes the expanded playlist and
               // its SAVING or SAVED status follows EXPANDED.
               setStatus(PlaylistStatus.EXPANDED);

               AudioService.onPlaylistExpanded(expandedPlaylist);         
               
             // broadcast
               if(expandedPlaylist != null)
               {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expandedPlaylist;
                  expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  broadcastManager.sendBroadcast(expandedIntent);
               }
               
             // save
               if(saveAfterExpanding)
                  savePlaylist(expandedPlaylist, filenameToSave);
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendError(null, playlistId);
            }
         }
         else if(ACTION_SAVE.equals(action))
         {
            // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING again
            // and fails with ERROR_SAVING if no playlist has been loaded or set.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
         }
         else if(ACTION_CANCEL.equals(action))
         {
          // handled in onStartCommand
            
         }
      }
   }


   /**
    * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
    * loader or builder that is still working on an earlier intent. The cancelled flag is never
    * cleared, so later LOAD or EXPAND intents handled by this same instance also end as cancelled.
    * The cancel intent is still queued by super, and onHandleIntent does nothing with it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if(intent != null)
      {
         if(ACTION_CANCEL.equals(intent.getAction()))
         {
            cancelled = true;
            if(loader != null)
               loader.state = LoaderState.CANCELLED;
            if(expander != null)
               expander.cancel();
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
