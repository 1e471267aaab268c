package com.mivorio.dev137436.app238949;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Screens pass it in Bundles and Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, named in the screens' track type arrays.
     */
    public enum TrackType {
        /** A file inside the app's assets, under the playlist folder. */
        ASSET,
        /** An audio file, local or on the web. */
        FILE,
        /** An endless live stream. */
        STREAM,
        /** A .pls or .m3u playlist file that expands into the streams it lists. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a type name such as "stream" or "asset"; a file ending in .pls or .m3u is always a
         * playlist, and an unknown name is a plain file.
         */
        public static TrackType from(String typeName, String file) {
            String path = file == null ? "" : file.toLowerCase();
            if (path.endsWith(".pls") || path.endsWith(".m3u")) {
                return PLAYLIST;
            }
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(typeName == null ? "" : typeName.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The shared item that stands for "no item"; it matches no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.isSameItem(second);
    }

    /**
     * Two items are the same track when they have the same uri and type.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only audio files on the web can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.FILE && isWebLink();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
