/*
 * Saves an audio cache map to a named file on the IntentService worker thread and reports the
 * result through local broadcasts. For each start request, onStartCommand runs first on the main
 * thread. On Android O and later it puts the service in the foreground with a low-importance
 * "saving" notification, and for a CANCEL action it signals the task held in currentTask.
 * onHandleIntent then looks up the map for the FILENAME extra and saves it with a fresh
 * CancelSignal. It broadcasts SAVED, CANCELLED or ERROR with the request's extras copied over. The
 * shared foreground flag lets whichever path finishes first leave the foreground state.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater uses the same channel id and notification id, so both services post under
     * one channel and notification slot.
     */
    private static final String channelId = "audio_cache";
    private static final int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    /**
     * This is volatile because onStartCommand cancels it on the main thread while the save runs on
     * the worker thread.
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
        // Cancelling here lets a running save stop once the service is destroyed, for example
        // after a CANCEL calls stopSelf.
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

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand.
        if( "com.mivorio.dev137436.app238949.AudioCacheSaver.action.CANCEL".equals( intent.getAction() ) )
            return;

        String filename = intent.getStringExtra( "com.mivorio.dev137436.app238949.extra.FILENAME" );
        // A null map means there is nothing to save for this filename, which leads to the ERROR
        // broadcast below.
        AudioCacheMap map = AudioCacheService.getCacheMap( filename );
        boolean result = false;

        if( map != null && filename != null && filename.length() > 0 ) {
            CancellableTask task = currentTask = new CancelSignal();
            try {
                map.save( this, filename, task );
                // result is set even when the save was cancelled, so a cancelled save sends
                // CANCELLED but not ERROR.
                result = true;

                if( task.isCancelled() ) {
                    Intent cancelledIntent = new Intent();
                    cancelledIntent.setAction( "com.mivorio.dev137436.app238949.AudioCacheSaver.broadcast.CANCELLED" );
                    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if( intent != null )
                        cancelledIntent.putExtras( intent.getExtras() );
                    broadcastManager.sendBroadcast(cancelledIntent);
                } else {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction( "com.mivorio.dev137436.app238949.AudioCacheSaver.broadcast.SAVED" );
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if( intent != null )
                        savedIntent.putExtras( intent.getExtras() );
                    broadcastManager.sendBroadcast(savedIntent);
                }
            } catch( IOException e ) {
                e.printStackTrace();
            }
        }

        // This is reached when the map or filename is missing or empty, or when save threw an
        // IOException.
        if( !result ) {
            Intent errorIntent = new Intent();
            errorIntent.setAction( "com.mivorio.dev137436.app238949.AudioCacheSaver.broadcast.ERROR" );
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if( intent != null )
                errorIntent.putExtras( intent.getExtras() );
            broadcastManager.sendBroadcast(errorIntent);
        }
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
            // onHandleIntent then drops it at its first check.
            if( action != null && action.equals("com.mivorio.dev137436.app238949.AudioCacheSaver.action.CANCEL")) {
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
