package com.alronor.app.bird.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Writes the map registered under FILENAME to the app's private file of that name. It answers
 * SAVED, CANCELLED when no map is registered under the name, or ERROR when the write fails.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Shared with AudioCacheUpdater, so either worker's foreground notification takes the same
     * slot.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service stays in the foreground for the whole write. It leaves the foreground after
        // the reply on every path.
        startForeground(NOTIFICATION_ID, notification(this));
        String cacheFileName = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
        String action = "com.alronor.app.bird.sounds.AudioCacheSaver.broadcast.SAVED";
        // When no map is registered under the name, the answer is CANCELLED rather than an error,
        // and no file is touched.
        if (map == null) {
            action = "com.alronor.app.bird.sounds.AudioCacheSaver.broadcast.CANCELLED";
        }
        else {
            try {
                write(this, cacheFileName, map);
            } catch (IOException e) {
                action = "com.alronor.app.bird.sounds.AudioCacheSaver.broadcast.ERROR";
            }
        }
        reply(this, intent, action);
        stopForeground(true);
    }

    /**
     * The plain notification that the saver and the updater show while they work in the foreground.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     * The saved form of a map: its entries, java.io serialised.
     */
    static void write(Context context, String cacheFileName, AudioCacheMap map) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(cacheFileName)))) {
            // Copying into a HashMap takes a plain snapshot. Entries changed during the copy may
            // or may not be in it. The loader casts the result back to Map.
            out.writeObject(new HashMap<String, CacheItem>(map.items));
        }
    }

    /**
     * Each worker answers with a local broadcast that carries the extras of the request.
     */
    static void reply(Context context, Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carrying the request's extras lets receivers match an answer to its request, such as by
        // FILENAME or FROM_URI. It also lets them see extras the worker added.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
