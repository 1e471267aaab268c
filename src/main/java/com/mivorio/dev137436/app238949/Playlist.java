package com.mivorio.dev137436.app238949;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the shuffle and repeat modes that decide
 * how it advances. Screens build it from their resource arrays with PlaylistBuilder; the playlist
 * managers expand its .pls and .m3u entries and keep it in a JSON file through PlaylistFile.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /**
     * MANUAL is a press of next; AUTOMATIC is the end of a track, which repeats it in ONE_TRACK.
     */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    private static final Playlist EMPTY = new Playlist();
    private static final Random random = new Random();

    /**
     * The builder's path, such as "Radio87614/radio_playlist_238949_137436_87614". A list keeps it
     * through loading and expanding, so it tells whether two lists are the same list.
     */
    public String playlistId;
    public String title;
    public String url;
    public String description;
    public String author;
    public String category;
    public String sortOrder;
    public String artwork;
    /**
     * The folder of the id, which holds the list's asset tracks.
     */
    public String audioFolder;
    /**
     * The screen that shows this list.
     */
    public String activityClassName;
    /**
     * The resource arrays the list was built from, before expansion.
     */
    public String[] fileNames;
    public String[] trackTypes;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /**
     * The shared list with no tracks.
     */
    public static Playlist empty() {
        return EMPTY;
    }

    /**
     * True when one of the tracks is a playlist file that a manager has to expand first.
     */
    public static boolean hasExpandableTracks(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.from(at(types, i), files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True for another copy of the same list, whatever its tracks and position.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * True for the same list with the same tracks in the same order.
     */
    public boolean isEqualTo(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        List<AudioItem> otherItems = ((Playlist) other).items;
        if (otherItems.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(otherItems.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track: a random other one when shuffling, else the following one. Past the
     * last track it wraps only when repeating all tracks. Returns false when there is no next
     * track.
     */
    public boolean moveNext(AdvanceMode mode) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            int next = random.nextInt(count - 1);
            currentIndex = next >= currentIndex && currentIndex >= 0 ? next + 1 : next;
            return true;
        }
        if (currentIndex + 1 < count) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track; before the first it wraps only when repeating all tracks.
     */
    public void movePrevious() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else if (!items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays of a screen: files, titles,
     * descriptions and track types. Playlist files among the tracks are fetched over HTTP and
     * replaced by the streams they list, so build may block and runs on a manager's worker thread.
     */
    public static class PlaylistBuilder {
        public String path;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String url;
        public String description;
        public String author;
        public String category;
        public String sortOrder;
        public String artwork;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /**
         * A builder for a screen's own list; the tracks come from fromResources.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * A builder that expands the list with this id.
         */
        public PlaylistBuilder(String playlistId, String title) {
            this.path = playlistId;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return setTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns the playlist, or null when it was cancelled or a playlist file could not be
         * fetched or held no stream.
         */
        public Playlist build() {
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.playlistId = path;
                playlist.audioFolder = path != null && path.contains("/")
                        ? path.substring(0, path.lastIndexOf('/')) : "";
                playlist.activityClassName = activityClassName != null ? activityClassName
                        : Playlist.class.getPackage().getName() + "." + playlist.audioFolder;
                playlist.title = title;
                playlist.url = url;
                playlist.description = description;
                playlist.author = author;
                playlist.category = category;
                playlist.sortOrder = sortOrder;
                playlist.artwork = artwork;
                playlist.fileNames = files;
                playlist.trackTypes = trackTypes;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                for (int i = 0; files != null && i < files.length; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.from(at(trackTypes, i), files[i]);
                    if (type == AudioItem.TrackType.PLAYLIST && expandMode == ExpandMode.AUTOMATIC) {
                        List<String> streams = fetchEntries(files[i]);
                        if (streams == null) {
                            return null;
                        }
                        for (String stream : streams) {
                            playlist.items.add(new AudioItem(stream, at(titles, i), at(descriptions, i),
                                    AudioItem.TrackType.STREAM));
                        }
                    } else {
                        playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                return cancelled ? null : playlist;
            } finally {
                running = false;
            }
        }

        /**
         * The stream addresses a .pls or .m3u file lists, or null when it can't be fetched or
         * lists none.
         */
        private List<String> fetchEntries(String playlistUrl) {
            if (cancelled) {
                return null;
            }
            String text;
            try {
                connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            List<String> streams = new ArrayList<String>();
            boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls && line.toLowerCase().startsWith("file") && line.indexOf('=') > 0) {
                    streams.add(line.substring(line.indexOf('=') + 1).trim());
                } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                    streams.add(line);
                }
            }
            return streams.isEmpty() ? null : streams;
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * A playlist kept as JSON in the app's private files, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        public volatile State state = State.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; throws FileNotFoundException when there is none and IOException when it
         * can't be read or is no playlist file.
         */
        public void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                InputStream in = context.openFileInput(fileName);
                String text;
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
                if (state == State.CANCELLED) {
                    return;
                }
                json = new JSONObject(text);
                lastModified = json.getLong("lastModified");
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("lastModified", System.currentTimeMillis());
                out.put("id", playlist.playlistId);
                out.put("audioFolder", playlist.audioFolder);
                out.put("activityClassName", playlist.activityClassName);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playerState", playlist.playerState.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description)
                            .put("trackType", item.trackType.name()));
                }
                out.put("items", tracks);
                OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * The playlist that load read.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                result.playlistId = json.optString("id", null);
                result.audioFolder = json.optString("audioFolder", "");
                result.activityClassName = json.optString("activityClassName", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                result.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("trackType")));
                    result.items.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
