/*
 * Keeps one cache map current, recording which audio URIs are downloaded, and drives downloads,
 * deletes, loads, saves and merges by starting FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater and handling their local broadcasts in four inner receivers. Requests come
 * in through onStartCommand or the bound methods. startDownload counts each URI in activeDownloads
 * and queuedFiles and holds the service in the foreground; the downloader's results settle that
 * count, and when it reaches zero the map is saved if changed. Maps pass between this service and
 * the loader and saver through a static registry keyed by cache file name, and loadingFile and
 * savingFile keep a second load or save of the same name from starting while one is in flight.
 * Receivers are registered in onCreate and unregistered in onDestroy, and outcomes are reported as
 * local AudioCache broadcasts.
 */
package com.mivorio.dev137436.app238949;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio download cache: downloading and deleting cached files
 * and loading, saving and merging cache maps.
 */
public class AudioCacheService extends Service implements CacheBinding {
    
    /**
     * The map of the cache file named by currentFile. setCurrentFile, mergeCache and onCreate
     * replace it and onDestroy sets it to null, which the public accessors below check for.
     */
    AudioCacheMap currentMap;
    private NotificationManager notificationManager;
    /**
     * Carries every broadcast this service sends and receives; it is set first in onCreate, so
     * nothing that broadcasts may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Receiver fields are non-null only while registered: onCreate creates and registers each one,
     * and onDestroy unregisters and clears it.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file whose map is current; "" until selectFile or setCurrentFile sets one.
     * Download and cancel requests carry it as AUDIO_CACHE_FILENAME so their replies can be
     * matched back.
     */
    private String currentFile;
    /**
     * A file whose load waits for the save in flight: when it is non-empty, each saver reply
     * starts its load and clears it, and startLoader clears it once that file's load starts.
     */
    private String pendingFile;
    /**
     * Name whose save is in flight, or "" when none; startSaving refuses a second save of that
     * name while it is set, and only a saver reply with this name is acted on. It stays null until
     * onCreate.
     */
    private String savingFile;
    /**
     * The same guard for loads: startLoader refuses this name while it is set, and loader replies
     * for other names are ignored, except a LOADED reply for the current file.
     */
    private String loadingFile;
    /**
     * If non-null, receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheBinding.StatusListener externalListener;
    /**
     * Stamped on every status change a map reports and on every applied load or merge; compared
     * with lastSaveTime to decide whether the current map needs saving.
     */
    private long lastChangeTime;
    /**
     * The savingTime of the last save whose SAVED reply arrived; zero until then, so any change
     * stamped after startup counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * When the save in flight started. Its SAVED reply makes this the lastSaveTime, so changes made
     * while it ran still count as unsaved.
     */
    private long savingTime;
    /**
     * Downloads this service is waiting on; the service stays in the foreground while it is above
     * zero, and each URI added to queuedFiles is counted in it first.
     */
    private int activeDownloads;
    /**
     * Maps by cache file name, static so they outlive any one service instance. The saver is told
     * only a file name, so a map to be saved is put here first, and a loaded map is looked up here
     * by name when its reply arrives.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs whose result should count activeDownloads down; null rather than empty once the last
     * one is removed.
     */
    private Set<String> queuedFiles;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and the
     * progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Reports each delete a map finishes: DELETED on success, otherwise an ERROR broadcast naming
     * the URI and the file path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        
        @Override
        public final void onDeleteResult(String uri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    
    /**
     * Hands a download that finished for a cache file other than the current one to
     * AudioCacheUpdater, which records it in that file; its reply arrives at
     * AudioCacheUpdaterReceiver. Nothing is sent unless all three strings are non-empty.
     */
    private void setDownloadedFile(String audioCacheFile, String fromUri, String toPath, Intent intent) {
        if ((audioCacheFile != null) && !audioCacheFile.isEmpty()) {
            if ((fromUri != null) && !fromUri.isEmpty()) {
                if ((toPath != null) && !toPath.isEmpty()) {
                    final Intent updateIntent = new Intent("com.mivorio.dev137436.app238949.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
                    // Copying the downloader's extras first carries its AUTOPLAY flag and pending
                    // intent along; the three puts below then override any same-named extras.
                    if (intent != null) {
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("com.mivorio.dev137436.app238949.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                    updateIntent.putExtra("com.mivorio.dev137436.app238949.extra.KEY", fromUri);
                    updateIntent.putExtra("com.mivorio.dev137436.app238949.extra.PATH", toPath);
                    // Started as a foreground service so the start is allowed while the app is in
                    // the background on newer platforms.
                    ContextCompat.startForegroundService(this, updateIntent);
                }
            }
        }
    }
    
    /**
     * Attached to the current map. It stamps lastChangeTime so the next saveCurrent writes the
     * map, broadcasts STATUS_CHANGE with the state's enum name and the URI, and then forwards to
     * externalListener.
     */
    private CacheBinding.StatusListener statusListener = new CacheBinding.StatusListener() {
        
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app238949.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev137436.app238949.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev137436.app238949.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };
    
    /**
     * Registers a map under a cache file name, or removes the entry when cacheMap is null, since
     * ConcurrentHashMap holds no null values. A null or empty name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    
    /**
     * Returns null for a null or empty name, before any map was registered, or for an unknown
     * name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(fileName);
        } else {
            return null;
        }
    }
    
    /**
     * Persists notfound_<name> as true in the "AudioCacheService" preferences; requestMerge reads
     * that flag and then never asks for the file again. apply writes in the background, so the
     * call returns before the value reaches disk.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * Example: a save starts at 1000, so savingTime is 1000; a status change at 1005 sets
     * lastChangeTime to 1005; the SAVED reply sets lastSaveTime to 1000, and 1005 > 1000 keeps the
     * map marked changed.
     */
    private boolean isChanged() {
        // Strictly greater: a change stamped in the same millisecond as the last save's start
        // counts as saved.
        return (lastChangeTime > lastSaveTime);
    }
    
    /**
     * Called when the last download ends and on destroy, so a map unchanged since its last
     * completed save is not written again.
     */
    private void saveCurrent() {
        if (isChanged()) {
            saveFile(currentFile);
        }
    }
    
    /**
     * Always saves currentMap under whichever name is passed, which need not be currentFile;
     * SAVE_CACHE with a FILENAME extra writes the current map under that name.
     */
    private void saveFile(String cacheFile) {
        startSaving(cacheFile, currentMap);
    }
    
    /**
     * Skipped for an empty name, a null map, or a name already saving. A save of a different name
     * replaces savingFile, so only the newest save's reply is acted on and its savingTime becomes
     * lastSaveTime.
     */
    private void startSaving(String cacheFile, AudioCacheMap cacheMap) {
        if ((cacheFile != null) && (cacheFile.length() > 0) && (cacheMap != null) && !cacheFile.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered first, because the saver is told only the file name.
            putCacheMap(cacheFile, cacheMap);
            intent.putExtra("com.mivorio.dev137436.app238949.extra.FILENAME", cacheFile);
            savingFile = cacheFile;
            // Taken before the saver starts, so a change made while it writes is stamped later
            // than this and still counts as unsaved.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }
    
    /**
     * Starts AudioCacheLoader for one file unless that file is already loading; the result arrives
     * at AudioCacheLoaderReceiver. Unlike saves, the loader is started with startService, not as a
     * foreground service.
     */
    void startLoader(String cacheFile) {
        if ((cacheFile != null) && (cacheFile.length() > 0) && !cacheFile.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app238949.extra.FILENAME", cacheFile);
            loadingFile = cacheFile;
            startService(intent);
            // This load meets the pending request, so it is cleared and the next saver reply does
            // not start it a second time.
            if (cacheFile.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }
    
    /**
     * Merges the loaded cache map of another file into the current one, then deletes that file
     * and marks it as not found so it is not merged again.
     */
    private boolean mergeCache(final String cacheFile) {
        boolean result = false;
        // Only a file other than the current one can be merged; for the current file this returns
        // false and nothing changes.
        if ((cacheFile != null) && (cacheFile.length() > 0) && !cacheFile.equals(currentFile)) {
            // Expects the map loaded for cacheFile in the registry; if none is there, the method
            // returns false.
            final AudioCacheMap mergeMap = getCacheMap(cacheFile);
            if (mergeMap != null) {
                // The loaded map takes over as the current one, so it gets this service's
                // listeners first.
                mergeMap.deleteListener = mapListener;
                mergeMap.statusListener = statusListener;
                if ((mergeMap != currentMap) && (currentMap != null)) {
                    // Direction matters: entries of the current map are folded into the loaded
                    // map, and the loaded map object is the one kept.
                    mergeMap.mergeFrom(currentMap);
                }
                currentMap = mergeMap;
                // Registered under the current file's name, so the merged result is saved as the
                // current file.
                putCacheMap(currentFile, currentMap);
                // getFileStreamPath resolves the name in the app's private files directory;
                // FileDeleteTask deletes the file asynchronously and only a failure is reported.
                final File mergedFile = getFileStreamPath(cacheFile);
                final String path = mergedFile.getAbsolutePath();
                if (mergedFile.exists()) {
                    final FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
                        
                        @Override
                        public final void onFinished(boolean success) {
                            if (!success) {
                                broadcastErrorMessage(cacheFile, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                }
                // Marked even when no file existed on disk, so requestMerge skips this name from
                // now on.
                markNotFound(this, cacheFile);
                if (cacheMaps != null) {
                    // Its entries now live on under currentFile, so the old name's registry entry
                    // is dropped.
                    cacheMaps.remove(cacheFile);
                }
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Makes fileName current. If no map is loaded for it yet, an empty one (with merge, the current
     * one) is used right away and a load is started. The LOADED reply calls back here with merge
     * true, folding in entries made meanwhile.
     */
    void setCurrentFile(String fileName, boolean merge) {
        // A map is found when an earlier load or switch registered one under this name.
        final AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            // With merge, the same map object carries over to the new name and keeps its entries;
            // without it, an empty map stands in until the load replies.
            currentMap = (merge && (currentMap != null)) ? currentMap : new AudioCacheMap(mapListener);
            currentMap.statusListener = statusListener;
            putCacheMap(fileName, currentMap);
            // The LOADED reply calls back here with merge true, but only while fileName is still
            // currentFile.
            startLoader(fileName);
        } else {
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself, which happens when the
            // registry still holds the placeholder put there in the branch above.
            if (merge && (currentMap != null) && (cacheMap != currentMap)) {
                cacheMap.mergeFrom(currentMap);
            }
            currentMap = cacheMap;
        }
        // Set last, after the map for it is in place.
        currentFile = fileName;
    }
    
    /**
     * Lazily builds the shared builder on channel "audio_cache", which onCreate creates on Android
     * O and later. Callers set content text and progress before each build, and those settings
     * stay on the builder for later builds that do not change them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * Sets the set back to null once the last URI is removed; isQueued and addQueued both treat
     * null as empty.
     */
    private void removeQueued(String fromUri) {
        if (queuedFiles != null) {
            queuedFiles.remove(fromUri);
            if (queuedFiles.isEmpty()) {
                queuedFiles = null;
            }
        }
    }
    
    /**
     * Example: with two downloads running the count is 2; the first result makes it 1 and nothing
     * else happens; the second makes it 0, which saves the current map if changed and removes the
     * foreground notification. The clamp keeps extra results from driving the count below zero.
     */
    private void decrementDownloads() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }
    
    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/'. Example:
     * "/music/a/song.mp3" gives "song.mp3"; a name without separators is returned as is, and null
     * gives "".
     */
    private static String getFileName(String audioFile) {
        String name = "";
        if (audioFile != null) {
            int i = audioFile.lastIndexOf('/');
            if (i < 0) {
                i = audioFile.lastIndexOf('\\');
            }
            if (i >= 0) {
                name = audioFile.substring(i + 1);
            } else {
                name = audioFile;
            }
        }
        return name;
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast counts if its AUDIO_CACHE_FILENAME is
     * currentFile or its URI is in the current map, and each action then updates the map, the
     * queue and the download count. currentMap is used without a null check; onDestroy unregisters
     * this receiver before it clears the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.AUDIO_CACHE_FILENAME");
            
            // The cache file named by the downloader decides whether the download belongs to the
            // current map; results for other files are also handed to the updater.
            final boolean isCurrent = (fileName != null) && fileName.equals(currentFile);
            if ("com.mivorio.dev137436.app238949.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.TO_PATH");
                    // Through statusListener this also stamps lastChangeTime and broadcasts
                    // STATUS_CHANGE.
                    currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Queued and counted here as well, so a download started elsewhere for a URI
                    // in this map is counted down on its result.
                    if (!isQueued(fromUri)) {
                        // Example: startDownload already counted and queued the URI, so the count
                        // stays at 1; an unqueued URI of this map raises it from 1 to 2.
                        activeDownloads++;
                    }
                    // Added after the isQueued check, so a repeated DOWNLOADING for the same URI
                    // is counted once.
                    addQueued(fromUri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev137436.app238949.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev137436.app238949.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev137436.app238949.extra.TO_PATH", toPath);
                    // Relayed to listeners of this service under the AudioCache DOWNLOADING
                    // action.
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev137436.app238949.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The map entry is updated only for a download of the current file or a URI
                    // this map holds.
                    if (isCurrent || currentMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.TO_PATH");
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app238949.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev137436.app238949.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    // Autoplay fires here for downloads this map knows about.
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay request is no longer wanted
                                }
                            }
                        }
                        // Read before removeQueued, which would make isQueued false. For the
                        // current file the count goes down even if the URI was not queued, and the
                        // clamp in decrementDownloads keeps it from going negative.
                        boolean needsDec = isCurrent || isQueued(fromUri);
                        // Removing the URI here also keeps a later updater SAVED reply for it from
                        // counting it down a second time.
                        removeQueued(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (needsDec) {
                            decrementDownloads();
                        }
                    }
                    // Runs even when the branch above already updated the current map for a URI it
                    // shares with the other file.
                    if (!isCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.TO_PATH");
                        // setDownloadedFile sends nothing if fileName is null or empty.
                        setDownloadedFile(fileName, fromUri, toPath, intent);
                    }
                }
            }
            // Progress only redraws the notification; the map's progress is not touched here.
            if ("com.mivorio.dev137436.app238949.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.hasItem(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app238949.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app238949.extra.TOTAL_BYTES", 0L);
                    final String toPath = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.TO_PATH");
                    String downloadName = "";
                    if (toPath != null) {
                        downloadName = getFileName(toPath);
                    }
                    // Example: a TO_PATH of "/music/a/song.mp3" shows "song.mp3". Posting under
                    // the foreground notification's id replaces that notification in place.
                    final Notification n = getNotificationBuilder()
                            .setContentText(downloadName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            // A cancel marks the entry CANCELLED and gives back the count taken for it.
            if ("com.mivorio.dev137436.app238949.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.hasItem(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // The same counting rule as for DOWNLOADED: the current file always counts
                    // down, another file only while its URI is queued.
                    if (isCurrent || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        decrementDownloads();
                    }
                }
            }
            // An error marks the entry ERROR and is relayed, with the downloader's message when it
            // has one.
            if ("com.mivorio.dev137436.app238949.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.hasItem(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev137436.app238949.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev137436.app238949.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev137436.app238949.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        // Without a message, only a generic ERROR with an empty FILE goes out.
                        broadcastError();
                    }
                    if (isCurrent || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        decrementDownloads();
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. Only a reply naming savingFile is acted on; each of
     * its three outcomes clears savingFile, which allows the next save of that name, and then
     * starts the pending load if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            final String action = intent.getAction();
            // Only SAVED moves lastSaveTime; CANCELLED and ERROR leave it alone, so isChanged
            // stays true and the next saveCurrent tries again.
            if ("com.mivorio.dev137436.app238949.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFile)) {
                    // Marks the map as saved when the save started. Changes stamped after that
                    // make isChanged true again.
                    lastSaveTime = savingTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev137436.app238949.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev137436.app238949.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        // If that file is already loading, startLoader refuses it, and the line
                        // below drops the pending request anyway.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            
            if ("com.mivorio.dev137436.app238949.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFile)) {
                    // The cancel is relayed under the AudioCache CANCELLED action with the file
                    // name.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            
            if ("com.mivorio.dev137436.app238949.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFile)) {
                    // A save failure is relayed only as a generic ERROR without the file name.
                    broadcastError();
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. With MERGE_AND_DELETE the reply belongs to
     * requestMerge and goes to mergeCache or markNotFound; otherwise it answers startLoader and is
     * matched against currentFile or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app238949.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app238949.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeCache returns false when the file is current or no loaded map is
                        // registered, and then nothing is broadcast.
                        if (mergeCache(fileName)) {
                            // Stamped so the merged map counts as changed and the next saveCurrent
                            // writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load that finishes after the user switched to another file is ignored,
                        // but no longer refuses a new load of that file.
                        if (fileName.equals(currentFile)) {
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // Stamped so the merged result is saved even if no entry changed
                            // since.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared so the same file can be loaded again.
                            loadingFile = "";
                        } else if (fileName.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            }
            // Only the cancel of the load in flight is relayed.
            if ("com.mivorio.dev137436.app238949.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev137436.app238949.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app238949.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Persisted so requestMerge does not ask for this name again; markNotFound
                    // ignores a null or empty name.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev137436.app238949.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app238949.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // errors while merging are ignored
                } else {
                    // A load error leaves the current map as it is.
                    if ((fileName != null) && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles replies from AudioCacheUpdater about downloads recorded in another cache file. A URI
     * still queued is removed and counted down; one already removed on DOWNLOADED is not counted
     * twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app238949.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app238949.extra.AUTOPLAY", false);
                    // The autoplay extras are read from the updater's reply, not from this
                    // service's state.
                    if (autoplay) {
                        final PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev137436.app238949.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay request is no longer wanted
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; they differ only in giving back the
                    // count.
                    if (isQueued(key)) {
                        removeQueued(key);
                        broadcastDownloaded(key, path);
                        decrementDownloads();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            
            if ("com.mivorio.dev137436.app238949.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // Cancel and error only settle the count; nothing is broadcast for them.
                    if (isQueued(key)) {
                        removeQueued(key);
                        decrementDownloads();
                    }
                }
            }
            
            if ("com.mivorio.dev137436.app238949.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isQueued(key)) {
                        removeQueued(key);
                        decrementDownloads();
                    }
                }
            }
        }
    }

    /**
     * Field initializers run before this body, so mapListener exists when the first map is built.
     * savingFile and loadingFile stay null until onCreate, which also attaches statusListener.
     */
    public AudioCacheService() {
        currentFile = "";
        pendingFile = "";
        currentMap = new AudioCacheMap(mapListener);
    }
    
    /**
     * All broadcast helpers below send local broadcasts with category DEFAULT through
     * broadcastManager, so they work only after onCreate.
     */
    void broadcastDeleted(String fromUri, String filePath) {
        final Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.mivorio.dev137436.app238949.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.mivorio.dev137436.app238949.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.mivorio.dev137436.app238949.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(deletedIntent);
    }
    
    void broadcastDownloaded(String fromUri, String toPath) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev137436.app238949.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.mivorio.dev137436.app238949.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.mivorio.dev137436.app238949.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }
    
    void broadcastLoaded(String file) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev137436.app238949.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev137436.app238949.extra.FILENAME", file);
        broadcastManager.sendBroadcast(loadedIntent);
    }
    
    void broadcastCancelled(String file) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev137436.app238949.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.mivorio.dev137436.app238949.extra.FILENAME", file);
        broadcastManager.sendBroadcast(cancelledIntent);
    }
    
    /**
     * FILE is "" here, which separates this generic error from the ones that name a URI or a cache
     * file.
     */
    void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev137436.app238949.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev137436.app238949.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * FILE holds a URI or a cache file name depending on the caller; the message comes from the
     * downloader or from a string resource.
     */
    void broadcastErrorMessage(String fileName, String errorMessage) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev137436.app238949.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev137436.app238949.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.mivorio.dev137436.app238949.extra.FILE", fileName);
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    
    /**
     * Returning true makes the system call onRebind instead of onBind for clients that bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Set first, because every registration and broadcast below and in the receivers goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; this channel's id must match the one
        // given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // AudioCacheMap.EMPTY is a shared static instance, so a private map replaces it before the
        // listener is attached.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = statusListener;
        // Each receiver is created and registered once and kept in its field so onDestroy can
        // unregister it.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app238949.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app238949.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app238949.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app238949.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app238949.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app238949.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app238949.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app238949.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset together with the registration, so no save counts as in flight when
                // replies start arriving.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app238949.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app238949.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev137436.app238949.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app238949.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app238949.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app238949.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app238949.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    /**
     * Receivers go first, so no reply can touch state during teardown or use the map cleared
     * below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // If a save starts, its map is put in the static registry and stays reachable for the
        // saver after currentMap is cleared below; its reply is no longer received.
        saveCurrent();
        if (currentMap != null) {
            // Detached because the map can outlive the service in the registry and would otherwise
            // call into it.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }
    
    /**
     * A set, so a URI queued twice is held once.
     */
    private void addQueued(String fromUri) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<>();
        }
        queuedFiles.add(fromUri);
    }
    
    /**
     * Null-safe on both the set and the URI.
     */
    boolean isQueued(String fromUri) {
        return (queuedFiles != null) && (fromUri != null) && queuedFiles.contains(fromUri);
    }
    
    /**
     * Dispatches on the intent's action; START_NOT_STICKY means a killed service is not restarted
     * on its own to handle the request again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app238949.AudioCache.action.START")) {
            // nothing to do, the service only has to be running
        } else if (action.equals("com.mivorio.dev137436.app238949.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.mivorio.dev137436.app238949.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current file is used; when both are empty, saveFile
            // ignores the request.
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED the save is skipped while isChanged is false; without it the
            // map is written regardless.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app238949.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveFile(fileName);
            }
        
        } else if (action.equals("com.mivorio.dev137436.app238949.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                fileName = currentFile;
            }
            // A LOADED reply is applied only if the name is still currentFile, so loading another
            // file through here ends with just loadingFile cleared.
            startLoader(fileName);
        
        } else if (action.equals("com.mivorio.dev137436.app238949.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app238949.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app238949.extra.AUTOPLAY", false);
            final PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev137436.app238949.extra.AUTOPLAY_INTENT");
            // The pending intent, if any, is fired once the file is in place, either at once for a
            // cached file or when the download result arrives.
            startDownload(fromUri, overwrite, autoplay, pending);
        
        } else if (action.equals("com.mivorio.dev137436.app238949.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app238949.extra.FROM_URI");
            // The return value is dropped; results arrive as DELETED or ERROR broadcasts.
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * These setters do nothing once onDestroy has cleared the map.
     */
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setStatus(fromUri, status);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }
    
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(fromUri, downloaded);
        }
    }
    
    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled; the count and queue are settled when the
     * downloader's CANCELLED broadcast arrives, not here.
     */
    public final void cancelDownload(String fromUri) {
        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheState status = currentMap.getStatus(fromUri);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                final Intent cancelIntent = new Intent("com.mivorio.dev137436.app238949.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev137436.app238949.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev137436.app238949.extra.TIMESTAMP", System.currentTimeMillis());
                // Tagged with the current file, as the start request was, so the reply can be
                // matched against currentFile.
                cancelIntent.putExtra("com.mivorio.dev137436.app238949.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }
    
    /**
     * Delete the cached file and mark the item as not downloaded
     *
     * @param fromUri the source uri of the cached item
     * @return false if the item is not cached or storage is unavailable, true otherwise
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0) && CacheSettings.isStorageAvailable() && currentMap.isCached(fromUri)) {
            final String path = currentMap.getFilePath(fromUri);
            // An entry without a path returns true although nothing was deleted.
            if ((path != null) && (path.length() > 0)) {
                final File cachedFile = new File(path);
                if (cachedFile.exists()) {
                    // The result goes to the map and file of this request, even if the service has
                    // switched files or been destroyed meanwhile.
                    final AudioCacheMap map = currentMap;
                    final String file = currentFile;
                    final FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onFinished(boolean result) {
                            if (result) {
                                map.setDownloaded(fromUri, false);
                                map.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                                // Saves the map under the file captured above; startSaving refuses
                                // if a save of that file is already in flight.
                                startSaving(file, map);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                    return true;
                } else {
                    // The file is already gone, so the entry is reset at once, with no DELETED
                    // broadcast and no save started here.
                    currentMap.setDownloaded(fromUri, false);
                    currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }
    
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }
    
    /**
     * Returns true when the URI was already queued, was found in the cache, or was handed to the
     * downloader; false for a null or empty URI, no current map, or unavailable storage.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pending) {
        boolean started = false;
        // A URI already queued is neither counted nor started again.
        if (isQueued(fromUri)) {
            started = true;
        } else {
            Notification n = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Counted and put into the foreground before any checks, because a foreground service
            // start must call startForeground. A request that queues nothing counts down again.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, n);
            if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
                // With overwrite, the cached entry is ignored and the file is downloaded again.
                boolean alreadyInCache = !overwrite && currentMap.isCached(fromUri);
                if (alreadyInCache) {
                    String toPath = currentMap.getFilePath(fromUri);
                    // The entry is trusted only while its file exists; a missing file falls
                    // through to a new download.
                    alreadyInCache = new File(toPath).exists();
                    if (alreadyInCache) {
                        // A file already present is reported with ALREADY_IN_CACHE and played at
                        // once when asked; no download starts.
                        currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        final Intent readyIntent = new Intent();
                        readyIntent.setAction("com.mivorio.dev137436.app238949.AudioCache.broadcast.ALREADY_IN_CACHE");
                        readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        readyIntent.putExtra("com.mivorio.dev137436.app238949.extra.FROM_URI", fromUri);
                        readyIntent.putExtra("com.mivorio.dev137436.app238949.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(readyIntent);
                        if (autoplay && (pending != null)) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay request is no longer wanted
                            }
                        }
                        // Gives back the count taken above; if no other download runs, this also
                        // drops the foreground.
                        decrementDownloads();
                        return true;
                    }
                }
                // Storage is required; without it the method falls through with started still
                // false.
                if (CacheSettings.isStorageAvailable()) {
                    // Queued before the downloader starts, so the map shows QUEUED until the first
                    // DOWNLOADING broadcast.
                    currentMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    final String dirPath = currentMap.getDirectory();
                    final File toDir = new File(dirPath);
                    toDir.mkdirs();
                    // The path is created and stored in the map, and the intent reads it back from
                    // there.
                    String toPath = currentMap.createFilePath(fromUri);
                    currentMap.setPath(fromUri, toPath);
                    final Intent startIntent = new Intent(this, FileDownloader.class);
                    startIntent.putExtra("com.mivorio.dev137436.app238949.extra.FROM_URI", fromUri);
                    startIntent.putExtra("com.mivorio.dev137436.app238949.extra.TO_PATH", currentMap.getFilePath(fromUri));
                    startIntent.putExtra("com.mivorio.dev137436.app238949.extra.ACCEPT_HEADER", "audio/*");
                    startIntent.putExtra("com.mivorio.dev137436.app238949.extra.AUTOPLAY", autoplay);
                    // The current file's name comes back in the downloader's broadcasts and
                    // decides isCurrent in FileDownloaderReceiver.
                    startIntent.putExtra("com.mivorio.dev137436.app238949.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startIntent.putExtra("com.mivorio.dev137436.app238949.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pending != null) {
                        startIntent.putExtra("com.mivorio.dev137436.app238949.extra.AUTOPLAY_INTENT", pending);
                    }
                    // The downloader is always told not to overwrite; the overwrite argument only
                    // decides whether the cached copy short-circuits above.
                    startIntent.putExtra("com.mivorio.dev137436.app238949.extra.OVERWRITE", false);
                    final ArrayList<String> unacceptables = new ArrayList<>();
                    unacceptables.add("text/html");
                    startIntent.putStringArrayListExtra("com.mivorio.dev137436.app238949.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                    startService(startIntent);
                    // Example: starting URI A makes the count 1 and the queue {A}; its DOWNLOADING
                    // broadcast adds nothing, and its DOWNLOADED result empties the queue and
                    // brings the count to 0, which saves and leaves the foreground.
                    addQueued(fromUri);
                    started = true;
                }
            }
            // Nothing was queued, so the count taken above is given back.
            if (!started) {
                decrementDownloads();
            }
        }
        return started;
    }
    
    /**
     * Falls back to CacheItem.empty() when no map is current.
     */
    public final CacheItem getItem(String fromUri) {
        CacheItem item;
        if (currentMap != null) {
            item = currentMap.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }
    
    public final boolean hasItem(String fromUri) {
        if (currentMap != null) {
            return currentMap.hasItem(fromUri);
        } else {
            return false;
        }
    }
    
    public final boolean isCached(String fromUri) {
        if (currentMap != null) {
            return currentMap.isCached(fromUri);
        } else {
            return false;
        }
    }
    
    /**
     * Returns "" rather than null when no map is current.
     */
    public final String getFilePath(String fromUri) {
        if (currentMap != null) {
            return currentMap.getFilePath(fromUri);
        } else {
            return "";
        }
    }
    
    /**
     * Does nothing for the current file. With no current file yet, the new one is adopted with
     * merge, keeping entries gathered before any file was chosen. Otherwise the outgoing map is
     * registered and saved under its own name, changed or not, and the new file is set without
     * merge; once onDestroy has cleared the map, it only switches.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    setCurrentFile(fileName, true);
                    return;
                }
                putCacheMap(currentFile, currentMap);
                saveFile(currentFile);
            }
            setCurrentFile(fileName, false);
        }
    }
    
    /**
     * Asks AudioCacheLoader to load another file for merging into the current map; the reply goes
     * to the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver. Files marked not found and the
     * current file are skipped.
     */
    public final void requestMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean notfound = false;
            final SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notfound = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
            if (!notfound) {
                if (!fileName.equals(currentFile)) {
                    // loadingFile is not set, so a merge load neither blocks a normal load nor is
                    // blocked by one.
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev137436.app238949.extra.FILENAME", fileName);
                    intent.putExtra("com.mivorio.dev137436.app238949.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }
}
