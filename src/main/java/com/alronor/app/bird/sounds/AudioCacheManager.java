/*
 * Lists the calls a bound client makes on the audio cache. Item state is set by key, recordings
 * are fetched, checked or deleted by URL, and a listener can be set to hear status changes.
 */
package com.alronor.app.bird.sounds;

import android.app.PendingIntent;

/**
 * The calls that a bound client makes on the audio cache.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    void setStatusListener(StatusListener listener);

    void setItemProgress(String key, int progress);

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.ItemStatus status);

    boolean downloadWithoutPlay(String url);

    boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean deleteCached(String url);

    boolean hasItem(String key);

    CacheItem getItem(String key);

    boolean isDownloaded(String url);

    String getLocalPath(String key);
}
