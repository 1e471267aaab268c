/*
 * Runs on InfoLoadTask's background thread and reads TrackInfo from the asset's byte range. The
 * result, or null when the retriever rejects the source, goes to the callback after execution.
 */
package com.mivorio.dev137436.app238949;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor, which the task closes.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the track's bytes within the descriptor's file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A rejected source reaches the callback as null.
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        // The cast is needed because this override takes Object.
        callback.onTrackInfo((TrackInfo) info);
    }
}
