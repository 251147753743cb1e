/*
 * Keeps audio cache entries in insertion order and enforces a size limit by evicting the oldest
 * entries and deleting their files in the shared Music folder. Reads return copies or plain values
 * under the map's lock. Every setter creates the entry when it is missing and calls trim after the
 * lock is released, so file deletion and listener callbacks run without holding it. State changes
 * go through changed, which notifies statusListener only when the state really differs, and
 * entries gives the snapshot that merge and the saver use.
 */
package com.quatavia.ad3iyasoudais.douaasoudaissi;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items keyed by their source URL, oldest first. Past maxSize items the oldest ones are
 * dropped and their files deleted. Every method may be called from any thread.
 */
public class AudioCacheMap {
    /**
     * With a limit of 0, any put or setter on this map evicts the entry at once: after one put the
     * size is 1, which is more than 0, so trim removes it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Both listener fields are read once into a local before use, so a listener swapped from
     * another thread does not change halfway through a call.
     */
    public volatile AudioCacheManager.StatusListener statusListener = null;
    public volatile DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Insertion order: putting an existing key again keeps its first position, so eviction follows
     * first insertion, not last update.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The shared Music folder holds the cached files.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The last path segment of the key, for example "http://host/a/song.mp3" gives "song.mp3".
     */
    public String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Falls back to the hex hash of the whole key when the URL has no last path segment, for
        // example a bare host.
        return name != null && name.length() > 0 ? name : Integer.toHexString(key.hashCode());
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy is returned, so callers cannot change the stored item without going through the
        // setters and their trim and notification.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public String getPath(String key) {
        String fileName = getFileName(key);
        // An empty result means the key is unknown or has no file name yet.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public void setFileName(String key, String fileName) {
        synchronized (this) {
            // item creates the entry if it is missing, so a setter on a new key can push the map
            // past maxSize; trim handles that once the lock is released.
            item(key).fileName = fileName;
        }
        trim();
    }

    public void setCached(String key, boolean cached) {
        synchronized (this) {
            item(key).cached = cached;
        }
        trim();
    }

    public void setSize(String key, int size) {
        synchronized (this) {
            item(key).size = size;
        }
        trim();
    }

    public void setState(String key, CacheItem.CacheState state) {
        CacheItem.CacheState oldState;
        synchronized (this) {
            CacheItem item = item(key);
            // The old state is captured under the same lock as the write, so changed compares
            // exactly the transition this call made.
            oldState = item.state;
            item.state = state;
        }
        changed(key, oldState, state);
    }

    public void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        CacheItem.CacheState oldState;
        synchronized (this) {
            CacheItem item = item(key);
            oldState = item.state;
            item.size = size;
            item.state = state;
        }
        changed(key, oldState, state);
    }

    /**
     * The other map's items replace those of the same key here.
     */
    public void merge(AudioCacheMap other) {
        // other.entries() is a snapshot of copies, so the other map's lock is already released
        // when this map's lock is taken, and the two maps share no items.
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The item is stored as given, not copied.
     */
    void put(String key, CacheItem item) {
        synchronized (this) {
            items.put(key, item);
        }
        trim();
    }

    /**
     * A copy of the items, oldest first.
     */
    synchronized List<Map.Entry<String, CacheItem>> entries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Each value is copied, so the list stays fixed even while setters change the map.
            entries.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Callers must hold the map's lock, because this both reads and inserts into items.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheState oldState, CacheItem.CacheState state) {
        trim();
        AudioCacheManager.StatusListener listener = statusListener;
        // No callback for an unchanged state: setState(key, DOWNLOADED) twice notifies once. trim
        // runs first, so an evicted key can still be reported.
        if (listener != null && oldState != state) {
            listener.onStatusChanged(key, state);
        }
    }

    private void trim() {
        List<String> keys = new ArrayList<String>();
        List<String> fileNames = new ArrayList<String>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // Removal starts at the oldest end; with maxSize 2 and keys a, b, c, only a is
            // removed.
            while (items.size() > maxSize && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                keys.add(entry.getKey());
                fileNames.add(entry.getValue().fileName);
                iterator.remove();
            }
        }
        // Files are deleted after the lock is released, since deleteFile starts an asynchronous
        // task for each one.
        for (int i = 0; i < keys.size(); i++) {
            deleteFile(keys.get(i), fileNames.get(i));
        }
    }

    private void deleteFile(final String key, String fileName) {
        final String path = new File(getDirectory(), fileName).getPath();
        // An entry with no file name, or whose file is absent, is dropped with no callback.
        if (fileName.length() > 0 && new File(path).exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, path, success);
                    }
                }
            });

            // The result comes back through FileDeleteTask on the main thread, and deleteListener
            // is read at that moment, not when the task started.
            task.execute(path);
        }
    }
}
