/*
 * Each request is loaded on IntentService's single worker thread, one at a time. onDestroy can
 * cancel the load in progress through currentTask. A missing or empty FILENAME skips loading but
 * still broadcasts ERROR, so every non-null intent gets one reply.
 */
package com.mivorio.dev137436.app238949;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file, registers the map with AudioCacheService.putCacheMap and reports the
 * outcome as a local broadcast (LOADED, FILE_NOT_FOUND, CANCELLED or ERROR) carrying the
 * request's FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app238949.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev137436.app238949.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app238949.AudioCacheLoader.broadcast.";

    /**
     * Volatile because onDestroy reads it from another thread than the worker that sets it.
     */
    private volatile CancellableTask currentTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR for a missing file name and for an IOException other than
        // FileNotFoundException.
        String result = "ERROR";
        if ((fileName != null) && (fileName.length() > 0)) {
            final AudioCacheMap map = new AudioCacheMap();
            final CancellableTask task = new CancelSignal();
            currentTask = task;
            try {
                map.load(this, fileName, task);
                // A cancelled load may hold only part of the file, so the map is not registered.
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(fileName, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            currentTask = null;
        }
        final Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        // The flag is echoed back unchanged and defaults to false.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
