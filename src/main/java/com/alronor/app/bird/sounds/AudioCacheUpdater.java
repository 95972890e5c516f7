package com.alronor.app.bird.sounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a download that ended for a cache file that is no longer current: KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME, which is then written to its file. It
 * answers SAVED, or ERROR when the map can't be read or written.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        String cacheFileName = intent.getStringExtra("com.alronor.app.bird.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alronor.app.bird.sounds.extra.KEY");
        String action = "com.alronor.app.bird.sounds.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The registered map, else the saved one, else a new one.
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
            if (map == null) {
                // Starting from the saved file keeps its other entries. A path that exists but
                // can't be read, such as a folder, ends as ERROR.
                map = getFileStreamPath(cacheFileName).exists() ? AudioCacheLoader.read(this, cacheFileName) : new AudioCacheMap(null);
            }
            // The path is set first, which may delete a file the item had at another path.
            map.setLocalPath(key, intent.getStringExtra("com.alronor.app.bird.sounds.extra.PATH"));
            map.setFlag(key, true);
            // If the map is the registered one, its status listener also hears DOWNLOADED.
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, cacheFileName, map);
        } catch (IOException e) {
            action = "com.alronor.app.bird.sounds.AudioCacheUpdater.broadcast.ERROR";
        }
        AudioCacheSaver.reply(this, intent, action);
        // Reached on both outcomes, since the catch only changes the action.
        stopForeground(true);
    }
}
