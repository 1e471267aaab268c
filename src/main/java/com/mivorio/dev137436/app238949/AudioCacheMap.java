package com.mivorio.dev137436.app238949;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache records keyed by source URI. All access is synchronized, so the service's main thread
 * and a saver's worker thread can use the same map.
 * <p>
 * File format (UTF-8, in the app's private files): one line per entry,
 * {@code status TAB cached(0|1) TAB progress TAB filePath TAB uri}, with an empty filePath for
 * none. The URI comes last, so it is the rest of the line.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String uri, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Told when setPath replaced an item's file and the old file was deleted (or could not be).
     */
    public DeleteListener deleteListener;
    public CacheBinding.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Directory of the downloaded files: the app's own folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev137436.app238949/files/audio_cache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the URI's file name, made unique ("name-1.mp3", ...)
     * against files on disk and paths other entries of this map hold.
     */
    public synchronized String createFilePath(String uri) {
        final String name = URLUtil.guessFileName(uri, null, null).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        final int dot = name.lastIndexOf('.');
        final String base = (dot > 0) ? name.substring(0, dot) : name;
        final String extension = (dot > 0) ? name.substring(dot) : "";
        for (int i = 0; ; i++) {
            final File file = new File(getDirectory(), (i == 0) ? name : base + "-" + i + extension);
            if (!file.exists() && !isPathUsed(file.getAbsolutePath(), uri)) {
                return file.getAbsolutePath();
            }
        }
    }

    private boolean isPathUsed(String path, String exceptUri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(exceptUri) && path.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The item's file path, or "" when there is none.
     */
    public synchronized String getFilePath(String uri) {
        final CacheItem item = items.get(uri);
        return ((item == null) || (item.filePath == null)) ? "" : item.filePath;
    }

    /**
     * A copy of the item, or CacheItem.empty() for an unknown URI.
     */
    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        return (item == null) ? CacheItem.empty() : copy(item);
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        final CacheItem item = items.get(uri);
        return (item == null) ? CacheItem.CacheState.NONE : item.status;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        final CacheItem item = items.get(uri);
        return (item != null) && item.cached;
    }

    /**
     * Copies all entries of other into this map; where both hold a URI, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).cached = downloaded;
    }

    /**
     * Sets the item's file path. When that replaces another path whose file exists, the old file
     * is deleted and deleteListener told.
     */
    public void setPath(String uri, String path) {
        final String oldPath;
        synchronized (this) {
            final CacheItem item = obtain(uri);
            oldPath = item.filePath;
            item.filePath = path;
        }
        if ((oldPath != null) && !oldPath.equals(path) && new File(oldPath).exists()) {
            final boolean deleted = new File(oldPath).delete();
            if (deleteListener != null) {
                deleteListener.onDeleteResult(uri, oldPath, deleted);
            }
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * Sets the item's status and, when it changed, tells statusListener.
     */
    public void setStatus(String uri, CacheItem.CacheState status) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(uri);
            changed = (item.status != status);
            item.status = status;
        }
        if (changed && (statusListener != null)) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    /**
     * Writes all entries to the private file fileName. Nothing is written when task is cancelled
     * by the time the text is built.
     */
    public void save(Context context, String fileName, CancellableTask task) throws IOException {
        final StringBuilder text = new StringBuilder();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                text.append(item.status.name()).append('\t').append(item.cached ? 1 : 0).append('\t')
                        .append(item.progress).append('\t').append((item.filePath == null) ? "" : item.filePath)
                        .append('\t').append(entry.getKey()).append('\n');
            }
        }
        if (task.isCancelled()) {
            return;
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads the private file fileName into this map, stopping early when task is cancelled.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     * @throws IOException when it cannot be read or a line is malformed
     */
    public void load(Context context, String fileName, CancellableTask task) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
            String line;
            while (!task.isCancelled() && ((line = reader.readLine()) != null)) {
                final String[] fields = line.split("\t", 5);
                if (fields.length < 5) {
                    throw new IOException("Malformed cache entry: " + line);
                }
                final CacheItem item = new CacheItem();
                try {
                    item.status = CacheItem.CacheState.valueOf(fields[0]);
                    item.progress = Integer.parseInt(fields[2]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Malformed cache entry: " + line);
                }
                item.cached = "1".equals(fields[1]);
                item.filePath = fields[3].isEmpty() ? null : fields[3];
                item.uri = fields[4];
                synchronized (this) {
                    items.put(fields[4], item);
                }
            }
        }
    }

    /**
     * Loads fileName like load, then unmarks cached entries whose file is gone (checked only
     * while external storage is available).
     */
    public void verify(Context context, String fileName, CancellableTask task) throws IOException {
        load(context, fileName, task);
        if (!task.isCancelled() && CacheSettings.isStorageAvailable()) {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    if (item.cached && ((item.filePath == null) || !new File(item.filePath).exists())) {
                        item.cached = false;
                    }
                }
            }
        }
    }

    /**
     * The item for uri, created when missing. Callers hold the lock.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        final CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.uri = item.uri;
        copy.filePath = item.filePath;
        copy.status = item.status;
        copy.progress = item.progress;
        return copy;
    }
}
