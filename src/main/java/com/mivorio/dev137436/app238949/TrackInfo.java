package com.mivorio.dev137436.app238949;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of a track; a missing tag is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
