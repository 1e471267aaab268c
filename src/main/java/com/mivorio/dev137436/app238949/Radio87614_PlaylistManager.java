/*
 * Runs playlist work one intent at a time on the IntentService worker thread. Each intent names a
 * load, expand or save action, and the matching branch of onHandleIntent reads or writes one
 * static current playlist. Every status change goes through setStatus, which also stores the
 * status in shared preferences, so other components can poll it through the static getStatus
 * helpers without holding the service. Results go out as local broadcasts carrying the file name,
 * the playlist id or the status name. A cancel intent is handled in onStartCommand on the main
 * thread: it sets flags and cancels the file or builder in flight, and the worker checks these
 * after loading or expanding and reports a cancelled status instead of a result.
 */
package com.mivorio.dev137436.app238949;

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

public class Radio87614_PlaylistManager extends IntentService {
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so it outlives any one service instance. Load and expand replace it, and expand and
    * save read it.
    */
   private static Playlist currentPlaylist;
   /**
    * The volatile fields are written on the worker thread and read by onStartCommand and onDestroy
    * on the main thread, so cancellation needs them to be visible across threads.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a cancel intent. It is never reset, so it affects every intent this instance
    * handles afterwards.
    */
   private volatile boolean cancelled;

   /**
    * A max age of 0 turns off the staleness check in load. An intent without the extra instead
    * falls back to one day in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.action.LOAD", null, context, Radio87614_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   public Radio87614_PlaylistManager() {
      super("Radio87614_PlaylistManager");
   }

   /**
    * Returns null on cancellation, failure, staleness or an exception. On the cancelled or failed
    * early return it sets no status, so LOADING stays in place until the caller decides what to
    * report.
    */
   private Playlist load(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistFile = new Playlist.PlaylistFile();
      if(this.playlistFile != null) {
         PlaylistStatus failureStatus;
         try {
            // The time is taken before the file is read, so a slow read does not make the file
            // look older.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);
            if(this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
               return playlist;
            }

            // Example with the one-day default: a file modified 25 hours before now gives
            // 90,000,000 ms, which is more than 86,400,000, so it counts as STALE. When
            // maxAgeMillis is 0 the check is skipped and any age is accepted.
            long age = now - this.playlistFile.lastModified;
            // with a positive max age, files that are too old or dated in the future count as stale
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return null;
            }

            playlist = this.playlistFile.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // The audio service is told before the caller's cancellation check. A load cancelled
            // at this point has still reached it, even though no loaded broadcast follows.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException notFound) {
            failureStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException ioException) {
            ioException.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(failureStatus);
      }

      return playlist;
   }

   /**
    * Only setStatus writes this key, and it always writes an enum name, so valueOf maps the stored
    * string back. With no stored key the result is UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager", Context.MODE_PRIVATE);
      return prefs != null && prefs.contains("STATUS")?PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())):PlaylistStatus.UNKNOWN;
   }

   public static String getActionPrefix() {
      return "com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, a null file name or an empty file name skips straight to ERROR_SAVING and an
    * error broadcast, as does an IOException while writing. Only a completed write broadcasts
    * PLAYLIST_SAVED.
    */
   private void save(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistFile = new Playlist.PlaylistFile(playlist);
         if(this.playlistFile == null) {
            return;
         }

         try {
            this.playlistFile.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory("android.intent.category.DEFAULT");
            savedIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(savedIntent);
            return;
         } catch (IOException ioException) {
            ioException.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * commit writes synchronously, so the new status is already stored when the static getStatus
    * readers run right after a broadcast.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * The status sent is whatever setStatus stored just before, so callers must set the failure
    * status first. The file name and playlist id are added only when they are non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory("android.intent.category.DEFAULT");
      errorIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         errorIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(errorIntent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Skipped while the status is SAVING, so a save the worker is still writing is not marked
      // cancelled when the service goes away.
      if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
         this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * An intent with any other action, including the CANCEL intent passed through onStartCommand,
    * matches no branch and does nothing here.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME");
            // Used only when the intent has no max-age extra. Intents from createLoadIntent always
            // carry 0.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.load(fileName, maxAgeMillis);
               // Checked even when load returned a playlist: once a cancel has been seen, the
               // result is dropped and only CANCELLED_LOADING is reported.
               if(this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
                  return;
               }

               if(loaded != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory("android.intent.category.DEFAULT");
                  setCurrentPlaylist(loaded);
                  loadedIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME", fileName);
                  loadedIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.PLAYLIST_ID", loaded.playlistId);
                  this.broadcastManager.sendBroadcast(loadedIntent);
               } else {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  notLoadedIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME", fileName);
                  this.broadcastManager.sendBroadcast(notLoadedIntent);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if(source != null) {
               String playlistId = source.playlistId;
               // A resource id missing from the intent defaults to 0.
               int filesResId = intent.getIntExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // A null file name still passes this test. save then rejects it and reports
               // ERROR_SAVING after the expansion has been broadcast.
               if(!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               Playlist expanded;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.playlistId);
                  expanded = null;
               } else {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The builder keeps the source id and title, and the lines below copy
                     // shuffle, repeat, sort and artwork, so the expanded playlist differs only in
                     // its tracks.
                     this.expander = new Playlist.PlaylistBuilder(source.playlistId, source.title);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = this.expander;
                        builder.shuffleMode = source.shuffleMode;
                        builder.repeatMode = source.repeatMode;
                        builder.sortOrder = source.sortOrder;
                        builder.artwork = source.artwork;
                        expanded = builder.setTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               }

               // Checked before the result, so an expansion cancelled while building is reported
               // as cancelled even if build returned a playlist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  setCurrentPlaylist(expanded);
                  expandedIntent.putExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                  this.broadcastManager.sendBroadcast(expandedIntent);

                  if(saveAfterExpanding) {
                     this.save(expanded, fileName);
                  }
               } else if(!this.cancelled) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.action.SAVE".equals(action)) {
            // save sets SAVING again itself. Setting it here makes the status visible before the
            // argument checks run.
            this.setStatus(PlaylistStatus.SAVING);
            this.save(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME"));
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Cancellation has to happen here because onHandleIntent runs queued intents one after
      // another. A cancel reaching the queue would only run after the work it is meant to stop.
      if(intent != null && "com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistFile != null) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // The CANCEL intent is still passed to the superclass and queued, and the worker then
      // ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
