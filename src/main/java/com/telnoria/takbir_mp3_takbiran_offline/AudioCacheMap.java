package com.telnoria.takbir_mp3_takbiran_offline;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by uri, least recently used first. Past maxItems the oldest item is dropped and
 * its stored file deleted. Used by the service on the main thread and by the loader, saver and
 * updater on their worker threads, hence synchronized.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /**
     * With maxItems 0, every put makes the size 1, which is over the limit. The item just added is
     * evicted at once, so this map always stays empty.
     */
    public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /**
     * The folder downloads go to; no Context is at hand where maps are made, so the app's start
     * hands it over once.
     */
    private static String directory = "";

    public MapListener listener;
    public CacheStatusListener.CacheStatusCallback statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, MapListener listener) {
        this.listener = listener;
        // Access order: get and put move an entry to the end. Even reads change the map, so they
        // need the lock too.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // E.g. maxItems 3: the fourth distinct uri makes the size 4, so the least recently
                // used item is removed and its file deleted.
                if (size() <= maxItems) return false;
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Static and shared by every map. The application's onCreate sets it once.
     */
    public static void setDirectory(String folder) {
        directory = folder;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean isLoaded(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isStored(String uri) {
        final CacheItem item = items.get(uri);
        // The file itself is checked as well, because it can be gone while the item still says
        // available.
        return (item != null) && item.available && (item.path.length() > 0) && new File(item.path).exists();
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    public synchronized String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // An unknown uri yields CacheItem.empty() and adds nothing to the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        // Creates the item when it is missing, which can evict the eldest one.
        final CacheItem item = item(uri);
        // The listener hears only real changes, and it is called while this map's lock is held.
        if (item.status == status) return;
        item.status = status;
        if (statusListener != null) statusListener.onStatusChanged(uri, status);
    }

    public synchronized void setAvailable(String uri, boolean available) {
        item(uri).available = available;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setStatusProgress(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * A new path in the folder named after the uri's last segment, numbered when that file
     * already exists.
     */
    public String makeFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) name = "audio";
        final int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name with a leading dot whole. "song.mp3" becomes "song-1.mp3", then
        // "song-2.mp3", while those exist; ".x" becomes ".x-1".
        final String base = (dot > 0) ? name.substring(0, dot) : name;
        final String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(directory, name);
        for (int number = 1; file.exists(); number++) {
            file = new File(directory, base + "-" + number + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public synchronized void merge(AudioCacheMap other) {
        for (CacheItem item : other.itemsInOrder()) {
            // The other map's CacheItem objects are put as they are, so both maps then share them.
            // A merge that goes past maxItems evicts this map's oldest items first.
            if (!items.containsKey(item.uri)) items.put(item.uri, item);
        }
    }

    /**
     * A copy of the items, least recently used first, for the saver.
     */
    synchronized List<CacheItem> itemsInOrder() {
        // Returns a copy so callers can iterate without holding the lock.
        return new ArrayList<>(items.values());
    }

    /**
     * Called only from synchronized methods, so the caller already holds the lock.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void deleteFile(CacheItem item) {
        final File file = new File(item.path);
        // The entry is dropped whether or not the delete succeeds, and the listener is told which.
        if ((item.path.length() > 0) && file.exists()) {
            final boolean deleted = file.delete();
            if (listener != null) listener.onFileDeleted(item.uri, item.path, deleted);
        }
    }
}
