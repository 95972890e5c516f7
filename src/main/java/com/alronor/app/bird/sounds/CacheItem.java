package com.alronor.app.bird.sounds;

import java.io.Serializable;

/**
 * One recording in the cache: its status, whether it is downloaded, its progress and its local path.
 */
public class CacheItem implements Serializable {

    public enum ItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * These fields are the saved file's form. With no serialVersionUID, changing them makes
     * earlier files fail to read, and the loader answers ERROR.
     */
    ItemStatus status = ItemStatus.READY;
    boolean downloaded;
    int progress;
    /**
     * Empty means no file. AudioCacheMap never deletes for an empty path.
     */
    String localPath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }

    public ItemStatus getStatus() {
        return status;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public int getProgress() {
        return progress;
    }

    public String getLocalPath() {
        return localPath;
    }
}
