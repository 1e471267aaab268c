/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts. Callers build an intent, such as the one from
 * createLoadIntent, and start the service. onHandleIntent then branches on the action: it calls
 * loadPlaylist or savePlaylist, or builds an expanded playlist from string-array resources. Every
 * state change goes through setStatus, which keeps a volatile copy for this instance and writes
 * the name to shared preferences so the static helpers can read it. The last playlist loaded or
 * expanded sits in a static field. A CANCEL intent is caught in onStartCommand on the main thread,
 * which flags the running job and stops the service.
 */
package com.mivorio.dev137436.app238949;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio87615_PlaylistManager extends IntentService
{
    /**
     * Obtained in onCreate; every outcome, success or error, goes out through it as an in-process
     * broadcast.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written by the worker thread through setStatus and read by onDestroy and broadcastError,
     * hence volatile; it stays UNKNOWN until the first intent is handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread between steps of a
     * load or expand.
     */
    private volatile boolean cancelled;
    /**
     * The file job that is loading or saving now, kept in a field so that onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The builder of the running expand job, kept here for the same cross-thread cancellation.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Static, so the playlist outlives this service instance and other classes in the same process
     * can read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio87615_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Radio87615_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix()
    {
        // Common prefix of the action strings matched in onHandleIntent and of the broadcast
        // actions this service sends.
        return "com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the status last committed by setStatus from the service's preferences file, so callers
     * can check progress without a reference to the running service; a missing key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev137436.app238949.Radio87615.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            // Enum.valueOf throws IllegalArgumentException for a string that is not a constant
            // name, so this key must only ever hold names written by setStatus.
            retVal = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return retVal;
    }

    /**
     * Each of these checks reads preferences again through getStatus, so it reflects the last
     * committed status rather than a cached one.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds the LOAD intent that onHandleIntent handles; the filename must be non-empty, or the
     * load ends at once with ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String fileToLoad)
    {
        Intent retVal = new Intent(
                "com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.action.LOAD",
                null, context, Radio87615_PlaylistManager.class);
        retVal.putExtra(
                "com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME",
                fileToLoad);
        // A max age of 0 means the saved playlist never counts as stale
        retVal
                .putExtra(
                        "com.mivorio.dev137436.app238949.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        0L);

        return retVal;

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every branch there broadcasts through it.
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Marks an unfinished load as cancelled when the service is torn down; while status is
        // SAVING the file job is not marked.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending()))
        {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        // An expand that is still pending or running is cancelled as well.
        if (playlistBuilder != null
                && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
        {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Set by whichever branch runs; null means no new playlist was produced.
            Playlist newPlaylist;

            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.action.LOAD"
                    .equals(action))
            {
                // Committed before any work starts, so getStatus callers see LOADING while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);

                String fileToLoad = intent.getStringExtra(
                        "com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME");
                // Without the extra the default is one day: 1 * 24 * 60 * 60 * 1000 = 86,400,000
                // ms, computed as an int and widened to long.
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev137436.app238949.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1 * 24 * 60 * 60 * 1000);

                // For a null filename the ERROR broadcast carries STATUS=ERROR_LOADING and no
                // filename extra, because broadcastError skips null values.
                if (fileToLoad == null || "".equals(fileToLoad))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileToLoad, null);
                }
                else
                {
                    // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                    // unless the file job was cancelled or failed, in which case LOADING remains.
                    newPlaylist = loadPlaylist(fileToLoad, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancel from onStartCommand
                    // reports CANCELLED_LOADING even when a playlist came back.
                    if (cancelled
                            || (playlistFile != null && playlistFile
                                    .isCancelled())
                            || (playlistBuilder != null && playlistBuilder
                                    .isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileToLoad, null);
                    }
                    else if (newPlaylist != null)
                    {
                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent
                                    .putExtra(
                                            "com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME",
                                            fileToLoad);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev137436.app238949.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.playlistId);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Reached for a null result without cancellation; the STATUS extra tells
                        // receivers why, for example STALE when the file is older than the max
                        // age.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.mivorio.dev137436.app238949.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra(
                                "com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME",
                                fileToLoad);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                }

            }
            else if ("com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.action.EXPAND"
                    .equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = Radio87615_PlaylistManager
                        .getCurrentPlaylist();
                // Expanding works on the playlist already held in currentPlaylist; when there is
                // none, the branch ends with ERROR_EXPANDING and an ERROR broadcast carrying
                // neither filename nor id.
                if (oldPlaylist != null)
                {
                    String playlistId = oldPlaylist.playlistId;

                    // Each of the four resource id extras must name a string-array resource, since
                    // they go straight to getStringArray; a missing extra gives 0.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app238949.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app238949.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app238949.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev137436.app238949.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String fileToSaveTo = intent
                            .getStringExtra(
                                    "com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME");
                    // Saving needs both the SAVE_AFTER_EXPANDING flag and a filename other than
                    // the empty string; a null filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileToSaveTo)
                            && intent.getBooleanExtra(
                                    "com.mivorio.dev137436.app238949.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    newPlaylist = null;

                    // A cancel that arrives before building starts skips the work and reports
                    // CANCELLED_EXPANDING with the old playlist's id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.playlistId);
                    }
                    else if (oldPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder keeps the old playlist's id and url, and is stored in
                            // the field so that a CANCEL can reach it while build runs.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    oldPlaylist.playlistId, oldPlaylist.url);
                            if (playlistBuilder != null)
                            {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // The old title, file names, description and track types are
                                // copied into the builder before setTracks receives the resource
                                // arrays.
                                playlistBuilder.title = oldPlaylist.title;
                                playlistBuilder.files = oldPlaylist.fileNames;
                                playlistBuilder.description = oldPlaylist.description;
                                playlistBuilder.trackTypes = oldPlaylist.trackTypes;

                                newPlaylist = playlistBuilder.setTracks(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled during the build wins over any result, as in the load
                    // branch.
                    if (playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        // Order matters here: status becomes EXPANDED and AudioService is told
                        // before the static playlist is replaced and PLAYLIST_EXPANDED is
                        // broadcast; a requested save then moves status on to SAVING, and then to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev137436.app238949.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.playlistId);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, fileToSaveTo);
                        }
                    }
                    else if (!cancelled)
                    {
                        // Only a failure without the cancel flag is reported as ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.action.SAVE"
                    .equals(action))
            {
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(
                        "com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            }
            else if ("com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.action.CANCEL"
                    .equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so CANCEL has to act here; queued like the others, it would only run after the job it is
        // meant to stop.
        if (intent != null
                && "com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.action.CANCEL"
                        .equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (playlistBuilder != null)
            {
                playlistBuilder.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still passed on to super, which queues it; onHandleIntent then does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileToLoad, long maxAgeMillisecs)
    {
        Playlist retVal = null;

        // Stored in the field before loading, so onStartCommand can cancel this load while load is
        // still blocking.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // Taken before loading, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, fileToLoad);

                // A cancelled or failed load returns null without changing status, which leaves
                // LOADING in place.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    long ageMillisecs = now - playlistFile.lastModified;
                    // With the default max age of 86,400,000 ms, a file modified 90,000,000 ms ago
                    // is STALE and null is returned; a negative age, meaning a modification time
                    // later than now, is also stale; a max age of 0 skips this check.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        retVal = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the loaded playlist before onHandleIntent makes
                        // it the current one.
                        AudioService.onPlaylistLoaded(retVal);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND, not as an error; this catch must come
                // first because FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retVal;
    }

    private void savePlaylist(Playlist playlist, String fileToSaveTo)
    {
        // Stays false on any early exit or IOException, so every path that does not reach SAVED
        // ends in a single ERROR_SAVING broadcast carrying the filename.
        boolean success = false;

        if (playlist != null && fileToSaveTo != null && !"".equals(fileToSaveTo))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier load job in the field; because status is SAVING, onDestroy will
            // not mark this one cancelled.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, fileToSaveTo);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME",
                            fileToSaveTo);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileToSaveTo, null);
        }
    }

    /**
     * Updates the in-memory copy first, so a broadcast built right after uses the new name, then
     * commits synchronously so getStatus in other components reads the same value once that
     * broadcast arrives.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev137436.app238949.Radio87615.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends one ERROR action for every kind of failure; receivers tell them apart by the STATUS
     * extra, which holds the current status name, and by whichever of filename and playlist id is
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.mivorio.dev137436.app238949.Radio87615.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.mivorio.dev137436.app238949.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(
                    "com.mivorio.dev137436.app238949.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(
                    "com.mivorio.dev137436.app238949.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Called by the load and expand branches just before their success broadcasts.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio87615_PlaylistManager.currentPlaylist = playlist;
    }
}
