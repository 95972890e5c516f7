package com.alronor.app.bird.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the app's private file named by FILENAME into a new map and registers it under that name.
 * It answers LOADED, FILE_NOT_FOUND when there is no such file or a file to merge is marked not
 * found, or ERROR when the file can't be read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.alronor.app.bird.sounds.extra.MERGE_AND_DELETE", false);
        String action = "com.alronor.app.bird.sounds.AudioCacheLoader.broadcast.LOADED";
        // With MERGE_AND_DELETE set, a file marked not found counts as missing even when it still
        // exists, so it is not read again.
        if ((merge && AudioCacheService.isMarkedNotFound(this, cacheFileName)) || !getFileStreamPath(cacheFileName).exists()) {
            action = "com.alronor.app.bird.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        else {
            try {
                // The map is registered only once the whole file has been read. After a failed
                // read nothing is registered.
                AudioCacheService.registerCacheMap(cacheFileName, read(this, cacheFileName));
            } catch (IOException e) {
                action = "com.alronor.app.bird.sounds.AudioCacheLoader.broadcast.ERROR";
            }
        }
        // The answer repeats the request's extras, so a receiver can tell which FILENAME it
        // concerns.
        AudioCacheSaver.reply(this, intent, action);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String cacheFileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(cacheFileName)))) {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
        return map;
    }
}
