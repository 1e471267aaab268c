/*
 * Marks one entry of an audio cache file as downloaded, on the IntentService worker thread. It
 * verifies the file into a new AudioCacheMap, records the path, downloaded flag and DOWNLOADED
 * status under the given key, and saves the map back to the same file. onStartCommand runs first
 * on the main thread: on Android O and later it puts the service in the foreground, and for a
 * CANCEL action it cancels the task in currentTask. The verify and save steps each get their own
 * CancelSignal through currentTask, so a cancel reaches whichever step is running. Each outcome
 * sends a SAVED, CANCELLED or ERROR local broadcast carrying the request's extras.
 */
package com.mivorio.dev137436.app238949;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * AudioCacheSaver uses the same channel id and notification id, so both services share one
     * channel and one notification slot.
     */
    private static final String channelId = "audio_cache";
    private static final int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    /**
     * This is volatile because onStartCommand cancels it on the main thread while verify or save
     * runs on the worker thread.
     */
    private volatile CancellableTask currentTask;
    private boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, and the channel must exist before
        // onStartCommand posts a foreground notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel serviceChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW );

            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);

            notificationManager.createNotificationChannel( serviceChannel );
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here lets a running verify or save stop once the service is destroyed, for
        // example after a CANCEL calls stopSelf.
        if( currentTask != null ) {
            currentTask.cancel();
            currentTask = null;
        }

        if( foreground ) {
            stopForeground( true );
            foreground = false;
        }
        super.onDestroy();
    }

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The original extras are copied so receivers can tell which file and key the result belongs
     * to.
     */
    private void broadcastCancelled( Intent intent ) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction( "com.mivorio.dev137436.app238949.AudioCacheUpdater.broadcast.CANCELLED" );
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if( intent != null )
            cancelledIntent.putExtras( intent.getExtras() );
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError( Intent intent ) {
        Intent errorIntent = new Intent();
        errorIntent.setAction( "com.mivorio.dev137436.app238949.AudioCacheUpdater.broadcast.ERROR" );
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if( intent != null )
            errorIntent.putExtras( intent.getExtras() );
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if( intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app238949.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra( "com.mivorio.dev137436.app238949.extra.AUDIO_CACHE_FILENAME" );
                String key = intent.getStringExtra( "com.mivorio.dev137436.app238949.extra.KEY" );
                String path = intent.getStringExtra( "com.mivorio.dev137436.app238949.extra.PATH" );

                // All three extras must be non-empty. If any is missing, no file is touched and
                // the ERROR broadcast after this block is sent.
                if( filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0 ) {
                    // Each request starts from a new map. verify gets the file name and the cancel
                    // signal before any change is made.
                    AudioCacheMap map = new AudioCacheMap();
                    CancellableTask task = currentTask = new CancelSignal();
                    try {
                        map.verify( this, filename, task );
                        // If verify was cancelled, nothing is written: CANCELLED is broadcast and
                        // the method returns before the key is changed.
                        if( task.isCancelled() ) {
                            broadcastCancelled( intent );
                            currentTask = null;
                            if( foreground ) {
                                stopForeground( true );
                                foreground = false;
                            }
                            return;
                        }

                        // Clearing the task here means a CANCEL that arrives between verify and
                        // save has nothing to signal until the save step sets a new task.
                        currentTask = null;
                    } catch( FileNotFoundException e ) {
                        // A missing cache file is not treated as an error
                    } catch( IOException e ) {
                        // FileNotFoundException is a subclass of IOException, so its catch must
                        // come first. Any other read failure sends ERROR and returns without
                        // saving.
                        e.printStackTrace();
                        broadcastError( intent );
                        currentTask = null;
                        if( foreground ) {
                            stopForeground( true );
                            foreground = false;
                        }
                        return;
                    }

                    // These updates apply to whatever verify left in the map, or to the new map as
                    // constructed when the file was missing.
                    map.setPath( key, path );
                    map.setDownloaded( key, true );
                    map.setStatus( key, CacheItem.CacheState.DOWNLOADED );

                    if( filename != null && filename.length() > 0 ) {
                        // A new signal for the save step keeps a cancel flag from the verify step
                        // from carrying over.
                        task = currentTask = new CancelSignal();
                        try {
                            map.save( this, filename, task );
                            // Whether cancelled or saved, the method returns here. Only an
                            // IOException from save falls through to the ERROR broadcast.
                            if( task.isCancelled() ) {
                                broadcastCancelled( intent );
                            } else {
                                currentTask = null;
                                Intent savedIntent = new Intent();
                                savedIntent.setAction( "com.mivorio.dev137436.app238949.AudioCacheUpdater.broadcast.SAVED" );
                                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                if( intent != null )
                                    savedIntent.putExtras( intent.getExtras() );
                                broadcastManager.sendBroadcast(savedIntent);
                            }
                            if( foreground ) {
                                stopForeground( true );
                                foreground = false;
                            }
                            return;
                        } catch( IOException e ) {
                            e.printStackTrace();
                        }
                    }
                }
                // This is reached when an extra is missing or empty, or when save threw an
                // IOException.
                broadcastError( intent );
                if( foreground ) {
                    stopForeground( true );
                    foreground = false;
                }
            } else if ("com.mivorio.dev137436.app238949.AudioCacheUpdater.action.CANCEL".equals(action)) {

            }
        }
        // This final cleanup covers CANCEL intents, whose work was done in onStartCommand, as well
        // as unknown actions and null intents.
        if( foreground ) {
            stopForeground( true );
            foreground = false;
        }
    }


    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        if( intent != null ) {

            // Below O the service is never put in the foreground, so foreground stays false and
            // the guarded stopForeground calls are skipped.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false);
                Notification notification = builder.build();
                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();

            // The CANCEL intent is still handed to super below, which queues it, and
            // onHandleIntent reaches its empty CANCEL branch.
            if( action != null && action.equals("com.mivorio.dev137436.app238949.AudioCacheUpdater.action.CANCEL")) {
                if( currentTask != null )
                    currentTask.cancel();
                stopForeground( true );
                foreground = false;
                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
