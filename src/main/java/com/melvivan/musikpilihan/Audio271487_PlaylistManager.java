/*
 * Loads, expands and saves playlists in the background in response to the intent actions LOAD,
 * EXPAND, SAVE and CANCEL. The worker thread runs each job through onHandleIntent and announces
 * the outcome with a broadcast. setStatus records every stage both in a field and in
 * SharedPreferences, which the static helpers read. The static currentPlaylist holds the latest
 * loaded or expanded playlist, and EXPAND and SAVE take it as input.
 */
package com.melvivan.musikpilihan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271487_PlaylistManager extends IntentService {
   /**
    * Written by onStartCommand on the main thread when CANCEL arrives and read by the worker
    * thread, hence volatile.
    */
   private volatile boolean cancelled;
   /**
    * Replaced by every load and save; the main thread may mark it CANCELLED from onStartCommand or
    * onDestroy.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   /**
    * Remains set after an EXPAND finishes, so its cancelled state also affects the result check of
    * a later LOAD.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Mirrors the last status written by setStatus. It feeds the STATUS extra of outgoing
    * broadcasts and lets onDestroy spare a save.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Static, so it outlives each service instance and is visible to getCurrentPlaylist callers.
    */
   private static Playlist currentPlaylist;

   public Audio271487_PlaylistManager() {
      super("Audio271487_PlaylistManager");
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Produces a playlist only when the loader neither failed nor was cancelled and the file's age
    * is within maxAgeMillis. In every other case it returns null, after setting STALE, NOT_FOUND
    * or ERROR_LOADING, or with the status untouched for a silent failure or cancel.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistFile = new Playlist.PlaylistLoader();
      if(this.playlistFile != null) {
         try {
            // Captured before reading, so a slow load does not make the file look older.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            // if we were cancelled or ended with an error, don't parse the playlist
            if(!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
               // With maxAgeMillis = 86400000, a timestamp 25 hours old gives diff = 90000000,
               // which is over the limit, so the file is STALE. A future timestamp gives a
               // negative diff and is STALE too. A non-positive maxAgeMillis skips the check.
               long diff = now - this.playlistFile.timestamp;
               // too old, or dated in the future
               if(maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.playlistFile.toPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
               }
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Returns the status last stored by setStatus, or UNKNOWN if none, without needing the service
    * to be running. Mode 0 is Context.MODE_PRIVATE.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // This preference file is separate from Audio271476_PlaylistManager's, so each service
      // tracks its own status.
      SharedPreferences prefs = context.getSharedPreferences("com.melvivan.musikpilihan.Audio271487.PlaylistManager", 0);
      if(prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * On success it stores SAVED and broadcasts PLAYLIST_SAVED with the filename. Bad input or an
    * IOException falls through to ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistFile = new Playlist.PlaylistLoader(playlist);
         if(this.playlistFile == null) {
            return;
         }

         try {
            this.playlistFile.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(intent);
            // This return keeps a successful save from reaching the error handling after the if
            // block.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * commit() persists synchronously, so a getStatus call made right after this returns sees the
    * new value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences("com.melvivan.musikpilihan.Audio271487.PlaylistManager", 0);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * Reports the current status field, so the failing status must be set before calling this.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.ERROR");
      // This string is the value of Intent.CATEGORY_DEFAULT.
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(intent);
   }

   /**
    * Reads only the stored status, so any component with a ContextWrapper can poll it.
    */
   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * True while the stored status is either LOADING or EXPANDING.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * True while the stored status is either SAVING or EXPANDING.
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   /**
    * Marks a pending or running load CANCELLED unless the status is SAVING, leaving a save to run.
    * It also cancels an active expander.
    */
   @Override
   public void onDestroy() {
      if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
         this.playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.melvivan.musikpilihan.Audio271487.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra("com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // If a cancel was seen, any loaded playlist is discarded and CANCELLED_LOADING is
               // reported instead.
               if(this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               } else if(playlist != null) {
                  if(playlist != null) {
                     Intent loaded = new Intent();
                     loaded.setAction("com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loaded.addCategory("android.intent.category.DEFAULT");
                     // Assigned before sendBroadcast so receivers can fetch the new playlist at
                     // once.
                     currentPlaylist = playlist;
                     loaded.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename);
                     this.sendBroadcast(loaded);
                  }
               } else {
                  // The STATUS extra explains the null result: STALE, NOT_FOUND, ERROR_LOADING, or
                  // LOADING when the loader failed silently.
                  Intent notLoaded = new Intent();
                  notLoaded.setAction("com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoaded.addCategory("android.intent.category.DEFAULT");
                  notLoaded.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.STATUS", this.status.name());
                  notLoaded.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename);
                  this.sendBroadcast(notLoaded);
               }
            } else {
               // Without a filename nothing is read and the job fails straight away.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("com.melvivan.musikpilihan.Audio271487.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // current is the input playlist; playlist below receives the expanded result.
            Playlist current = currentPlaylist;
            if(current != null) {
               String playlistId = current.id;
               // Every ID defaults to 0 and must name a string-array resource for getStringArray
               // to return it.
               int filesResId = intent.getIntExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME");
               // Only an empty string disables saving here; a null filename leads savePlaylist to
               // report ERROR_SAVING.
               boolean savePlaylist = !"".equals(filename)
                     && intent.getBooleanExtra("com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               Playlist playlist;
               // A CANCEL received before expansion ends the job without touching resources.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current.id);
                  return;
               } else if(current != null) {
                  Resources res = this.getResources();
                  if(res != null) {
                     this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                     if(this.expander != null) {
                        String[] filenames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The copied metadata carries the source playlist's description, author,
                        // version and category into the built playlist.
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        playlistExpander.description = current.description;
                        playlistExpander.author = current.author;
                        playlistExpander.version = current.version;
                        playlistExpander.category = current.category;
                        playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                     } else {
                        playlist = null;
                     }
                  } else {
                     playlist = null;
                  }
               } else {
                  playlist = null;
               }

               // Checked first so that cancelling during expand reports CANCELLED_EXPANDING even
               // if a playlist was built.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(playlist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  if(playlist != null) {
                     Intent expanded = new Intent();
                     expanded.setAction("com.melvivan.musikpilihan.Audio271487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expanded.addCategory("android.intent.category.DEFAULT");
                     // The expanded playlist becomes the shared current playlist before receivers
                     // are notified.
                     currentPlaylist = playlist;
                     expanded.putExtra("com.melvivan.musikpilihan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.sendBroadcast(expanded);
                  }

                  // Runs after the expanded broadcast, so receivers hear of the expansion before
                  // the save result.
                  if(savePlaylist) {
                     this.savePlaylist(playlist, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               // Reached when no current playlist exists, so there is no id to report.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.melvivan.musikpilihan.Audio271487.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist handles a null currentPlaylist or a missing filename by reporting
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME"));
         } else if("com.melvivan.musikpilihan.Audio271487.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && "com.melvivan.musikpilihan.Audio271487.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistFile != null) {
            this.playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
