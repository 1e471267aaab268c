/*
 * Downloads a URL to a file on a background worker thread, one request at a time, and reports each
 * stage through local broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR or CANCELLED. onStartCommand runs on the main thread before a request is
 * queued, so a CANCEL acts there at once. It either stops the running download or is kept in
 * queuedCancels until that URI's request is reached. onHandleIntent reads each request, checks for
 * a kept cancel, and calls downloadFile, which holds a Wi-Fi lock and streams through DownloadHttp
 * with a ProgressReporter that can stop the transfer.
 */
package com.mivorio.dev137436.app238949;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * Broadcast actions.
     */
    public static final String ACTION_DOWNLOADING     = "com.mivorio.dev137436.app238949.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_ERROR           = "com.mivorio.dev137436.app238949.FileDownloader.broadcast.ERROR";
    public static final String ACTION_DOWNLOADED      = "com.mivorio.dev137436.app238949.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_PROGRESS        = "com.mivorio.dev137436.app238949.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_CANCELLED       = "com.mivorio.dev137436.app238949.FileDownloader.broadcast.CANCELLED";

    /**
     * Intent actions.
     */
    public static final String ACTION_CANCEL          = "com.mivorio.dev137436.app238949.FileDownloader.action.CANCEL";

    /**
     * Parameters (extras).
     */
    public static final String EXTRA_FROM_URI         = "com.mivorio.dev137436.app238949.extra.FROM_URI";
    public static final String EXTRA_TO_PATH          = "com.mivorio.dev137436.app238949.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER    = "com.mivorio.dev137436.app238949.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app238949.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE        = "com.mivorio.dev137436.app238949.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP        = "com.mivorio.dev137436.app238949.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES   = "com.mivorio.dev137436.app238949.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES      = "com.mivorio.dev137436.app238949.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE    = "com.mivorio.dev137436.app238949.extra.ERROR_MESSAGE";

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can rely
     * on it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Class to provide progress updates from the downloader.
     */
    private final class ProgressReporter implements DownloadHttp.DownloadCallback {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;
        /**
         * Once set by onStartCommand or onDestroy, this stops the transfer; it is also merged with
         * the service-wide flag on each progress call.
         */
        boolean cancelled;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        /**
         * With totalBytes of 100 MB (104857600) the size is 5242880. With 10 MB, 5% is 524288, so
         * the 2097152 minimum applies, as it does while totalBytes is still 0.
         */
        @Override
        public final int getBufferSize() {
            // Scales with the total download size, with a 2 MB minimum.
            return Math.max((int)(((double)totalBytes) * 0.05), 2097152);
        }

        /**
         * Returns true once cancelled, and because of the |= it stays true; no PROGRESS broadcast
         * is sent after that point.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            // A cancel may come before this reporter replaced the previous one.
            cancelled |= FileDownloader.this.cancelled;
            if (!cancelled)
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, requestIntent);
            return cancelled;
        }

        /**
         * Until this is called, totalBytes is 0, so progress broadcasts report a total of 0 and
         * getBufferSize returns the minimum.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * These identify the running download; the worker thread writes them in onHandleIntent and the
     * main thread reads them in onStartCommand, hence volatile.
     */
    private volatile long timestamp;
    private volatile String sourceUri;
    private volatile boolean cancelled;
    /**
     * URIs whose CANCEL came while their download was queued, with the CANCEL's timestamp.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /**
     * Replaced at the start of each download so that a cancel on the main thread can reach the
     * running transfer directly.
     */
    ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any download in progress when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // The running download sees this at its next onProgress call and stops.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Reset for each request so that a cancel aimed at an earlier download does not stop this
        // one.
        cancelled = false;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A kept cancel is removed whether or not it applies, so only the first request for that
        // URI consumes it.
        Long cancelTimestamp = (sourceUri != null) ? queuedCancels.remove(sourceUri) : null;
        String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || targetPath == null) {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
        else if (cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp)) {
            sendCancelledBroadcast(sourceUri, intent);
        }
        else {
            File result = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked first, so a download stopped midway reports CANCELLED even when downloadFile
            // returned a file. A null result without a cancel sends nothing here, because
            // downloadFile has already broadcast its IOException as ERROR.
            if (cancelled)
                sendCancelledBroadcast(sourceUri, intent);
            else if (result != null)
                sendDownloadedBroadcast(sourceUri, result.getAbsolutePath(), intent);
        }
    }


    /**
     * Runs on the main thread for every start request, before IntentService queues it, so a CANCEL
     * can act during a download. The CANCEL intent is still queued and is later skipped by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long commandTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Same timestamp rule as in onHandleIntent, compared against the running
                // download's timestamp.
                boolean timestampMatches = (commandTimestamp == 0 || timestamp == 0 || commandTimestamp >= timestamp);
                // A CANCEL without a URI stops whatever is running, whatever its timestamp; a
                // CANCEL with an empty URI does nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampMatches)) {
                    // The download reports CANCELLED once it has stopped and removed its file.
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                }
                else if (fromUri.length() > 0) {
                    queuedCancels.put(fromUri, commandTimestamp);
                }
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns the target file, or null after an IOException. A directory target gets a file name
     * guessed from the URI; if overwrite is false and the file exists, it is returned without
     * downloading or broadcasting.
     */
    private File downloadFile(String uri, String downloadPath, String acceptHeader, Collection<String> unacceptableMimetypes, boolean overwrite, Intent requestIntent) {
        if (uri == null || downloadPath == null)
            return null;

        File result = new File(downloadPath);

        if (result.isDirectory()) {
            String fileName = URLUtil.guessFileName(uri, null, null);
            if (fileName == null) {
                // This is not an IOException, so the catch below does not handle it and it leaves
                // both this method and onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            result = new File(result, fileName);
        }

        // check to see if the file exists already
        if (!overwrite && result.exists()) {
            return result;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                // Keep Wi-Fi awake during the download.
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String path = result.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(ACTION_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras are copied first, as in every broadcast helper, so the URI and
            // resolved target path set below override any values with the same names.
            if (requestIntent != null)
                downloadingIntent.putExtras(requestIntent.getExtras());
            downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
            downloadingIntent.putExtra(EXTRA_TO_PATH, path);
            localBroadcastManager.sendBroadcast(downloadingIntent);


            // The reporter gets a copy of the request intent, so its progress broadcasts carry the
            // request's extras.
            progressListener = new ProgressReporter(uri, new Intent(requestIntent));
            ProgressReporter listener = progressListener;
            HttpURLConnection connection = DownloadHttp.openConnection(uri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A rejected content type is thrown as a FileNotFoundException, so it takes the
                // same ERROR path as network failures.
                if (unacceptableMimetypes != null && DownloadHttp.hasUnacceptableContentType(connection, unacceptableMimetypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                DownloadHttp.saveToFile(connection, result, listener);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(uri, e.getMessage(), requestIntent);
            result = null;
        }
        finally {
            // isHeld is checked because the acquire above may have thrown and been skipped.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return result;
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            errorIntent.putExtras(requestIntent.getExtras());
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(ACTION_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            cancelledIntent.putExtras(requestIntent.getExtras());
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent requestIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(ACTION_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            downloadedIntent.putExtras(requestIntent.getExtras());
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(ACTION_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            progressIntent.putExtras(requestIntent.getExtras());
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(progressIntent);
    }
}
