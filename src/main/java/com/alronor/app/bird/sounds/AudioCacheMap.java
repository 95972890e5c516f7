package com.alronor.app.bird.sounds;

import android.net.Uri;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by key, the recording's URL. A worker thread may read the items to save them
 * while the main thread changes them.
 */
public class AudioCacheMap {

    public interface CacheDeleteCallback {
        void onDeleted(String key, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder of downloaded recordings, set once by AudioCacheService when it is created.
     */
    static String directory = "";

    /**
     * Concurrent so that the saver's copy on a worker thread does not fail while the main thread
     * adds or changes items.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    CacheDeleteCallback deleteCallback;
    AudioCacheManager.StatusListener statusListener;

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem item(String key) {
        // Every setter goes through here, so setting anything on an unknown key adds a default
        // READY item.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as a fresh default item, never null. Only hasItem tells it apart
        // from a stored one.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A missing item is added. The listener hears of every status that is set.
     */
    public void setStatus(String key, CacheItem.ItemStatus status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setFlag(String key, boolean flag) {
        item(key).downloaded = flag;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public String getLocalPath(String key) {
        return getItem(key).localPath;
    }

    /**
     * A file that the item had at another path is deleted, and deleteCallback is told the key, the
     * old path and whether the file is gone.
     */
    public void setLocalPath(String key, String path) {
        CacheItem item = item(key);
        String oldPath = item.localPath;
        item.localPath = path;
        // Nothing is deleted for an empty old path, for the same path set again, or for a file
        // already gone.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            // The file is deleted off the main thread. The callback comes later, after the new
            // path is already in place.
            new FileDeleteTask((result) -> {
                if (deleteCallback != null) {
                    deleteCallback.onDeleted(key, oldPath, result);
                }
            }).execute(oldPath);
        }
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the directory named after the URL's last segment, numbered where a file or another
     * item already has that name.
     */
    public String createLocalPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "recording";
        }
        int dot = name.lastIndexOf('.');
        // A dot at index 0 is not an extension, so .mp3 stays whole as the base. For robin.mp3 the
        // tries are robin.mp3, robin-1.mp3, robin-2.mp3 and so on.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(directory, name);
        // Other items' paths count too, since an item can hold a path whose file is not written
        // yet.
        for (int i = 1; file.exists() || isPathInUse(file.getPath()); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isPathInUse(String path) {
        for (CacheItem item : items.values()) {
            if (item.localPath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The other map's entries are put into this one, and win where both have a key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's CacheItem objects are shared, not copied, so later changes through
        // either map show in both.
        items.putAll(other.items);
    }
}
