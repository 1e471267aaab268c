/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled on the main thread in onStartCommand and flip volatile fields
 * that the worker checks afterwards. Each step first records its PlaylistStatus through setStatus,
 * which sets the field and also commits it to shared preferences, so the static getStatus helpers
 * can read progress from any component. A successful load or expand is kept in the static
 * sharedPlaylist, which an expand reads as input and a save writes out, so a load has to succeed
 * before an expand or save has anything to work on. Every result, success or failure, leaves as an
 * intent handed to broadcastManager, and failures carry the status name.
 */
package com.mivorio.dev137436.app238949;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the shared playlist, keeps its status in
 * shared preferences and reports the results with local broadcasts.
 */
public class Radio87616_PlaylistManager extends IntentService {

    /**
     * The ACTION_ strings select a branch in onHandleIntent, except ACTION_CANCEL, which
     * onStartCommand handles; the BROADCAST_ strings are result actions, and the EXTRA_ strings
     * are intent keys used in both requests and results.
     */
    public static final String
            ACTION_LOAD = "com.mivorio.dev137436.app238949.Radio87616.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.mivorio.dev137436.app238949.Radio87616.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.mivorio.dev137436.app238949.Radio87616.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.mivorio.dev137436.app238949.Radio87616.PlaylistManager.action.CANCEL",
            BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app238949.Radio87616.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app238949.Radio87616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app238949.Radio87616.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app238949.Radio87616.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "com.mivorio.dev137436.app238949.Radio87616.PlaylistManager.broadcast.ERROR",
            EXTRA_FILENAME = "com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app238949.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app238949.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app238949.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app238949.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app238949.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app238949.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_STATUS = "com.mivorio.dev137436.app238949.PlaylistManager.extra.STATUS",
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app238949.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is shared across the process; only a
     * successful, uncancelled load or expand assigns it, and ACTION_EXPAND and ACTION_SAVE read
     * it.
     */
    private static Playlist sharedPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * This is the in-memory copy of the status; setStatus keeps it equal to the value committed to
     * preferences, and broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ACTION_CANCEL sets it, and nothing resets it, so every later load or expand on this
     * service instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Radio87616_PlaylistManager() {
        super("Radio87616_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio87616_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none is stored; the stored
     * string is always a PlaylistStatus name because setStatus writes newStatus.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app238949.Radio87616.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the same string as the preferences file name, with a trailing dot added.
     */
    public static String getPrefix() {
        return "com.mivorio.dev137436.app238949.Radio87616.PlaylistManager.";
    }

    /**
     * @return the shared playlist, or null if none has been loaded or expanded yet
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Sets the playlist to be returned by the getter
     * @param playlist the playlist to use as the shared playlist
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops work still in flight when the service is torn down: it marks the store CANCELLED by
     * writing its state directly and cancels the builder. The isRunning and isPending checks leave
     * finished objects untouched.
     */
    @Override
    public void onDestroy() {
        // a running save is not interrupted
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which is how ACTION_CANCEL reaches a
     * load or expand already running on the worker thread. The cancel intent still goes to super
     * and is queued, but onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each action sets a status before doing any work and ends in at least one broadcast; an
     * expand followed by a save sends two.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // which is one day.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A null or empty name fails at once with ERROR_LOADING, before any store is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMs);

                // This is checked after loadPlaylist returns, so a cancel that arrives mid-load
                // wins even if a playlist came back, and that playlist is dropped. A builder left
                // cancelled by an earlier expand also counts here.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Only here and after an expand is the shared playlist replaced; a stale,
                    // missing or failed file leaves the previous one in place.
                    sharedPlaylist = playlist;
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(resultIntent);
                } else {//load failed
                    // At this point status is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the store was cancelled or failed
                    // without throwing.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reading the shared playlist once into toExpand means the whole expansion works
                // from one snapshot, even if setSharedPlaylist runs meanwhile.
                Playlist playlist, toExpand = sharedPlaylist;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = toExpand.playlistId;
                // Each resource id extra must name a string array; the default of 0 names none,
                // and getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the extra asks for one and the filename is not the
                // empty string.
                boolean saveAfterExpanding = ! "".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.playlistId);
                    playlist = null;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder is kept in a field rather than a local so that
                        // onStartCommand and onDestroy can cancel it while setTracks runs.
                        this.expander = new Playlist.PlaylistBuilder(toExpand.playlistId, toExpand.title);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The constructor already carries id and title; copying these four
                            // fields keeps the source playlist's metadata, so only the tracks come
                            // from the resource arrays.
                            expander.description = toExpand.description;
                            expander.author = toExpand.author;
                            expander.artwork = toExpand.artwork;
                            expander.category = toExpand.category;
                            playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // A builder cancelled during setTracks or build takes precedence over any playlist
                // it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // The expanded playlist replaces the loaded one, so a later ACTION_SAVE
                    // writes the expanded version.
                    sharedPlaylist = playlist;
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(resultIntent);
                    // This runs after the expanded broadcast, so receivers hear of the expansion
                    // before any save result; savePlaylist then moves the status to SAVING and on
                    // to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) {//expand failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here as well means the status
                // is SAVING even when savePlaylist rejects its input and drops straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Uses commit rather than apply, so the value is written before this call returns and
     * getStatus in another component reads it right away.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app238949.Radio87616.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the store loaded without cancellation or failure and the data
     * is fresh enough; every other outcome returns null and leaves the reason in status. For
     * example, with maxAgeMs of 86,400,000 and a timestamp 90,000,000 ms before now, the age
     * exceeds the limit, status becomes STALE, and null comes back.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        // A new store is created for each load and held in the field so a cancel can reach it; the
        // previous store is dropped.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // The time is captured before load, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (! playlistStore.isCancelled() && ! playlistStore.hasFailed()) {
	                long age = now - playlistStore.lastModified;
                    // A maxAgeMs of 0 or less skips the check; a negative age, meaning a timestamp
                    // later than now, also counts as stale.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                    	setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early after the saved broadcast; every other path falls through to
     * ERROR_SAVING and an error broadcast. That includes a null playlist, a null or empty
     * filename, and an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The store goes into the field so onDestroy can see it, but onDestroy leaves it alone
            // while status is SAVING.
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries the current status name so receivers can tell a cancellation from a failure;
     * filename and playlist id are added only when non-null, so receivers must treat them as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
