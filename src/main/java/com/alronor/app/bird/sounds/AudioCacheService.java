/*
 * Keeps one audio cache map as the current one and drives work on it through other services.
 * Downloads go to FileDownloader, saves to AudioCacheSaver, loads to AudioCacheLoader, and records
 * for other cache files go to AudioCacheUpdater, each started by intent. Their results return as
 * local broadcasts caught by four inner receivers. These update the map, re-broadcast the result
 * under AudioCache.broadcast actions, and clear the shared markers savingFile, loadingFile and
 * pendingLoadFile. Active downloads are counted, with their URLs held in pendingUrls; when the
 * count reaches zero the map is saved if it changed and the foreground notification is removed. A
 * static registry maps cache file names to maps, so a map can be found by name from any instance
 * in the process.
 */
package com.alronor.app.bird.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Name of the cache file the current map belongs to, empty until setCurrentFile runs.
     * SAVE_CACHE and LOAD_CACHE commands without a name fall back to it. Each download is tagged
     * with it, so the downloader receiver can tell whether a result belongs to the current file.
     */
    String currentFile = "";
    LocalBroadcastManager broadcaster;

    /**
     * Map that all item calls act on. The constructor gives a fresh one, setCurrentFile and a
     * merge-load replace it, and onDestroy sets it to null, which is why every public accessor
     * checks it for null first.
     */
    AudioCacheMap cacheMap;

    /**
     * Optional outside listener; statusListener forwards each status change to it after
     * broadcasting the change.
     */
    private AudioCacheManager.StatusListener listener;
    /**
     * Name of the file whose save is running, or null or empty when none. It is set in startSaving
     * and cleared by each saver result carrying that name; while it is non-empty, startLoading
     * defers instead of starting a loader.
     */
    private String savingFile;
    /**
     * File whose load is running. It is cleared when a matching non-merge loader result arrives,
     * and startLoading drops a request for the same name while it is set.
     */
    private String loadingFile;
    /**
     * Holds one deferred load while a save runs. A later request overwrites an earlier one, so
     * only the latest name is loaded when the saver reports back.
     */
    private String pendingLoadFile = "";
    /**
     * Time of the latest status change or applied load, compared with lastSaveTime to decide
     * whether a save is due.
     */
    private long lastChangeTime;
    /**
     * Changes only when a matching SAVED broadcast arrives, taking the value of saveStartTime
     * rather than the time the save finished.
     */
    private long lastSaveTime;
    /**
     * Stamped in startSaving just before the saver is started.
     */
    private long saveStartTime;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Shared across the whole process and created lazily in registerCacheMap, so getCacheMap
     * returns null until the first registration. A ConcurrentHashMap rejects null keys and values,
     * so both are screened before put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * URLs this service started downloading or saw reported as downloading. The set is reset to
     * null whenever it empties, so isPending and every removal check for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Raised once per download started in download and lowered when a counted download finishes,
     * is cancelled or fails. It is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Given to each map this service adopts. It turns the map's delete result into a DELETED
     * broadcast, or an ERROR broadcast carrying the URL in FILE and a message naming the path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = (url, filePath, success) -> {
        if (success) {
            broadcastDeleted(url, filePath);
        }
        else {
            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Attached to the current map. Stamping lastChangeTime here is what makes later saveIfChanged
     * calls save. For example, a change at 1000 after a save that started at 900 leaves 1000 >
     * 900, so a save is due.
     */
    private AudioCacheManager.StatusListener statusListener = (url, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(url, status);
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    };

    /**
     * The map made here has no status listener yet; onCreate attaches statusListener to it.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(deleteCallback);
    }

    /**
     * An empty or null name is ignored. A null map removes the name; any other map replaces the
     * entry. startSaving registers the map under the file name before starting the saver, whose
     * intent carries only that name.
     */
    public static void registerCacheMap(String name, AudioCacheMap cacheMap) {
        if (name == null || name.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMap != null) {
            cacheMaps.put(name, cacheMap);
        }
        else {
            cacheMaps.remove(name);
        }
    }

    /**
     * Returns null for an empty name, before any registration, and for a name never registered or
     * since removed.
     */
    public static AudioCacheMap getCacheMap(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        return cacheMaps != null ? cacheMaps.get(name) : null;
    }

    /**
     * Reads the flag markNotFound writes, from this service's private preferences file, under
     * "notfound_" plus the file name. An unset flag reads as false, and an empty name returns
     * false without reading. The name must not be null.
     */
    static boolean isMarkedNotFound(Context context, String cacheFileName) {
        boolean marked = false;
        if (cacheFileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                marked = prefs.getBoolean("notfound_" + cacheFileName, false);
            }
        }
        return marked;
    }

    /**
     * Sets the "notfound_" flag for a cache file to true. Nothing in this class sets it back to
     * false. apply() commits the change to memory at once and writes it to disk in the background.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() == 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor e = prefs.edit();
        if (e == null) {
            return;
        }
        e.putBoolean("notfound_" + cacheFileName, true);
        e.apply();
    }

    /**
     * Changes count as unsaved while the last status change is newer than the start of the last
     * completed save. A save still in progress therefore does not clear this, nor does a save that
     * started before the change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map to currentFile only when a change came after the last completed save.
     * startSaving ignores the call when currentFile is empty or already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * A request for the file already being loaded is dropped, so repeated LOAD_CACHE commands
     * start only one loader. While a save runs, the load waits in pendingLoadFile.
     */
    final void startLoading(String cacheFileName) {
        // A name equal to loadingFile means a loader for it is already running.
        if (cacheFileName == null || cacheFileName.length() == 0 || cacheFileName.equals(loadingFile)) {
            return;
        }
        // Deferral keeps only this one name; the saver receiver starts it after SAVED, CANCELLED
        // or ERROR for the file being saved.
        if (savingFile != null && savingFile.length() > 0) {
            pendingLoadFile = cacheFileName;
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.alronor.app.bird.sounds.extra.FILENAME", cacheFileName);

        // Marked before the loader starts, so any further request for this name is dropped by the
        // check above until a result clears it.
        loadingFile = cacheFileName;
        startService(loaderIntent);
        // A deferred request for this same file is now being served, so it is cleared.
        if (cacheFileName.equals(pendingLoadFile)) {
            pendingLoadFile = "";
        }
    }

    /**
     * Starts the saver as a foreground service and marks savingFile. A second request for the file
     * already saving is dropped. A save for a different name replaces the marker, so only results
     * for the newer name will be matched afterwards.
     */
    private void startSaving(String cacheFileName, AudioCacheMap map) {
        if (cacheFileName == null || cacheFileName.length() == 0 || map == null  || cacheFileName.equals(savingFile)) {
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // Registered before the intent is sent, because the intent names the file but does not
        // carry the map.
        registerCacheMap(cacheFileName, map);
        saverIntent.putExtra("com.alronor.app.bird.sounds.extra.FILENAME", cacheFileName);

        savingFile = cacheFileName;
        // Taken at the start rather than the end, so a change made while the save runs stays newer
        // than lastSaveTime and still counts as unsaved.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Built once and reused, so progress updates and startForeground share one builder on the
     * "audio_cache" channel. It is ongoing, alerts only once and shows no time, so frequent
     * progress updates stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a URL added both by download and by a DOWNLOADING broadcast
     * is held once. activeDownloads is not changed here.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Handles downloader broadcasts. A broadcast counts as current when its tagged cache file
     * equals currentFile. Otherwise it is applied to the current map only when that map already
     * holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current = false;
            String targetFile = intent.getStringExtra("com.alronor.app.bird.sounds.extra.AUDIO_CACHE_FILENAME");
            if (targetFile != null && targetFile.equals(currentFile)) {
                current = true;
            }

            if ("com.alronor.app.bird.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FROM_URI");
                // The URL must be non-empty and belong to this map, either by its tag or by the
                // item being present.
                if (url != null && url.length() > 0 && (current || cacheMap.hasItem(url))) {
                    String filePath = intent.getStringExtra("com.alronor.app.bird.sounds.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.ItemStatus.DOWNLOADING);
                    // Recording the URL lets the later DOWNLOADED, CANCELLED or ERROR broadcast
                    // for it be matched through isPending.
                    addPendingUrl(url);
                    broadcastDownloading(url, filePath);
                }
            }

            if ("com.alronor.app.bird.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FROM_URI");
                if (url != null && url.length() > 0 && (current || cacheMap.hasItem(url))) {
                    String filePath = intent.getStringExtra("com.alronor.app.bird.sounds.extra.TO_PATH");
                    cacheMap.setFlag(url, true);
                    cacheMap.setStatus(url, CacheItem.ItemStatus.DOWNLOADED);
                    // The autoplay request is sent right away; a cancelled PendingIntent throws
                    // CanceledException, which is ignored here.
                    if (intent.getBooleanExtra("com.alronor.app.bird.sounds.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.alronor.app.bird.sounds.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // Decided before the URL leaves pendingUrls, since isPending reads that set.
                    boolean decrementActiveDownloads = current || isPending(url);
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(url, filePath);
                    // Example: with two active downloads, the first to finish leaves 1 and nothing
                    // more happens. The second leaves 0, which saves if changed and removes the
                    // foreground notification.
                    if (decrementActiveDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!current) {
                    // the download was enqueued for another cache file, let the updater record it there
                    String filePath = intent.getStringExtra("com.alronor.app.bird.sounds.extra.TO_PATH");
                    // All three names must be non-empty, otherwise nothing is forwarded. url may
                    // be null here, since the non-empty check above applied only to the first
                    // block.
                    if (targetFile != null && url != null && filePath != null && !targetFile.isEmpty() && !url.isEmpty() && !filePath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.alronor.app.bird.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All original extras are copied first, including the autoplay flags and
                        // the pending intent, so the updater can send the autoplay request back,
                        // unless it was sent above for a URL that the current map holds too.
                        // The cache file name, key and path are then set explicitly under the
                        // names the updater reads.
                        updaterIntent.putExtras(intent.getExtras());
                        if (cacheMap.hasItem(url)) {
                            updaterIntent.putExtra("com.alronor.app.bird.sounds.extra.AUTOPLAY", false);
                        }
                        updaterIntent.putExtra("com.alronor.app.bird.sounds.extra.AUDIO_CACHE_FILENAME", targetFile);
                        updaterIntent.putExtra("com.alronor.app.bird.sounds.extra.KEY", url);
                        updaterIntent.putExtra("com.alronor.app.bird.sounds.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.alronor.app.bird.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FROM_URI");
                if (url != null && url.length() > 0 && (current || cacheMap.hasItem(url))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.alronor.app.bird.sounds.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.alronor.app.bird.sounds.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.alronor.app.bird.sounds.extra.TO_PATH");
                    String fileName = "";
                    if (filePath != null) {
                        // Takes the part after the last slash, or after the last backslash when no
                        // slash is present. For example, "a/b/c.mp3" gives "c.mp3", and a path
                        // with no separator is used whole.
                        int pos = filePath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filePath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = filePath.substring(pos + 1);
                        }
                        else {
                            fileName = filePath;
                        }
                    }

                    // Uses the shared builder and the same notification id as startForeground, so
                    // the foreground notification updates in place. setProgress takes ints, so
                    // both byte counts are cast.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.alronor.app.bird.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FROM_URI");
                if (url != null && url.length() > 0 && (current || cacheMap.hasItem(url))) {
                    cacheMap.setStatus(url, CacheItem.ItemStatus.CANCELLED);
                    // Removal sits inside the counted branch; a URL that is not pending is absent
                    // from the set anyway.
                    boolean decrementActiveDownloads = current || isPending(url);
                    if (decrementActiveDownloads) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.alronor.app.bird.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FROM_URI");
                if (url != null && url.length() > 0 && (current || cacheMap.hasItem(url))) {
                    // Status is set first, then the error is sent. It carries the downloader's
                    // message in FILE when one is present, otherwise an empty FILE.
                    cacheMap.setStatus(url, CacheItem.ItemStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.alronor.app.bird.sounds.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                    boolean decrementActiveDownloads = current || isPending(url);
                    if (decrementActiveDownloads) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches only results whose file name equals savingFile. Each of SAVED, CANCELLED and ERROR
     * clears the marker and starts the deferred load, if any. Only SAVED advances lastSaveTime, so
     * after a cancelled or failed save the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alronor.app.bird.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(cacheFileName);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // Called after savingFile is cleared, otherwise startLoading would defer
                        // it again. startLoading clears pendingLoadFile itself only when it starts
                        // a loader; the reset after it covers its early returns.
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }

            if ("com.alronor.app.bird.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFile)) {
                    broadcastCancelled(cacheFileName);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }

            if ("com.alronor.app.bird.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader broadcasts in two modes. With MERGE_AND_DELETE set, a different registered
     * file is folded into the current file and then deleted. Without it, a LOADED for currentFile
     * adopts the loaded map. Merge-mode results never touch loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alronor.app.bird.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FILENAME");
                if (intent.getBooleanExtra("com.alronor.app.bird.sounds.extra.MERGE_AND_DELETE", false)) {
                    boolean processed = false;
                    // Merges only for a non-empty name other than currentFile whose map is in the
                    // registry. Otherwise nothing changes and no LOADED broadcast is sent.
                    if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(currentFile)) {
                        AudioCacheMap targetMap = AudioCacheService.getCacheMap(cacheFileName);
                        if (targetMap != null) {
                            targetMap.deleteCallback = deleteCallback;
                            targetMap.statusListener = statusListener;
                            // The old current map is merged into the loaded one through mergeFrom.
                            // The loaded map then becomes current and is registered under
                            // currentFile, so currentFile's entry now holds the merged content.
                            if (targetMap != cacheMap && cacheMap != null) {
                                targetMap.mergeFrom(cacheMap);
                            }
                            cacheMap = targetMap;
                            AudioCacheService.registerCacheMap(currentFile, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs in a FileDeleteTask whose result is
                            // ignored.
                            File cacheFile = getFileStreamPath(cacheFileName);
                            String cacheFilePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                new FileDeleteTask((result) -> { }).execute(cacheFilePath);
                            }
                            // Marked not found and removed from the registry, so the merged file
                            // is no longer looked up under its own name.
                            markNotFound(AudioCacheService.this, cacheFileName);
                            if (cacheFileName != null && cacheFileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(cacheFileName);
                            }
                            processed = true;
                        }
                    }
                    if (processed) {
                        // Stamped so the merged map counts as changed and is written by the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                    }
                }
                else if (cacheFileName != null && cacheFileName.length() > 0 && cacheFileName.equals(currentFile)) {
                    // Only a load for currentFile is applied, with merge set so the registered
                    // loaded map absorbs the current one. loadingFile is cleared only after this
                    // call, so a startLoading inside setCurrentFile for this name is dropped as a
                    // duplicate.
                    setCurrentFile(cacheFileName, true);
                    if (cacheFileName.equals(pendingLoadFile)) {
                        pendingLoadFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(cacheFileName);
                    loadingFile = "";
                }
            }

            if ("com.alronor.app.bird.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFile)) {
                    broadcastCancelled(cacheFileName);
                    loadingFile = "";
                }
            }

            if ("com.alronor.app.bird.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FILENAME");
                // In merge mode the missing file is only marked not found. Otherwise an error is
                // broadcast, and only when this was the file being loaded.
                if (intent.getBooleanExtra("com.alronor.app.bird.sounds.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                }
                else if (cacheFileName != null && cacheFileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if ("com.alronor.app.bird.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FILENAME");
                // Loader errors in merge mode are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.alronor.app.bird.sounds.extra.MERGE_AND_DELETE", false)) {
                    if (cacheFileName != null && cacheFileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of records forwarded to the updater for other cache files. A SAVED
     * always broadcasts DOWNLOADED and sends autoplay when flagged. The count and pendingUrls
     * change only for URLs this service holds as pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alronor.app.bird.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.alronor.app.bird.sounds.extra.KEY");
                if (url != null && url.length() > 0) {
                    String filePath = intent.getStringExtra("com.alronor.app.bird.sounds.extra.PATH");
                    if (intent.getBooleanExtra("com.alronor.app.bird.sounds.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.alronor.app.bird.sounds.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // Pending means this service started or saw the download, so it is counted
                    // here. For example, the single active download forwarded to the updater
                    // brings the count to 0 at this point.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(url, filePath);
                    }
                }
            }

            if ("com.alronor.app.bird.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.alronor.app.bird.sounds.extra.KEY");
                // A URL that is not pending is ignored. No broadcast is sent for an updater cancel
                // or error.
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.alronor.app.bird.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.alronor.app.bird.sounds.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null URL and while pendingUrls is null, which is the state whenever
     * nothing is pending.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    @Override
    public void onCreate() {
        // Sets the shared audio directory, the connectivity context and the notification channel,
        // then attaches the status listener and registers the four receivers. Each receiver is
        // registered only if not already held, and the saving and loading markers are reset
        // alongside them.
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // The directory is a static field, so every map sees "audio" under the app's private files
        // directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        ConnectivityChecker.setContext(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The id must match the builder's
        // "audio_cache". Low importance and secret lock screen visibility keep download progress
        // unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map, or one identical to AudioCacheMap.EMPTY, with a fresh map before
        // the listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.alronor.app.bird.sounds.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.alronor.app.bird.sounds.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.alronor.app.bird.sounds.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.alronor.app.bird.sounds.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.alronor.app.bird.sounds.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            // LocalBroadcastManager delivers only within this app's process, so these receivers
            // see only broadcasts sent through the same instance.
            broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.alronor.app.bird.sounds.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.alronor.app.bird.sounds.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.alronor.app.bird.sounds.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, saverFilter);
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.alronor.app.bird.sounds.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.alronor.app.bird.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.alronor.app.bird.sounds.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.alronor.app.bird.sounds.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.alronor.app.bird.sounds.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.alronor.app.bird.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.alronor.app.bird.sounds.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so no result arrives during teardown. The final save
        // follows and needs cacheMap, so the map is detached only after it.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before the final save, so saveIfChanged is not dropped as a
            // duplicate of a save still marked running.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            // The listener and callback are cut so the map, which may stay in the static registry,
            // no longer calls into this service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.alronor.app.bird.sounds.AudioCache.action.START")) {
            // nothing
        } else if (action.equals("com.alronor.app.bird.sounds.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                cacheFileName = currentFile;
            }
            // With ONLY_IF_CHANGED set, saving happens only when hasUnsavedChanges is true;
            // without it, saving happens every time.
            if (!intent.getBooleanExtra("com.alronor.app.bird.sounds.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(cacheFileName);
            }
        } else if (action.equals("com.alronor.app.bird.sounds.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                cacheFileName = currentFile;
            }
            startLoading(cacheFileName);
        } else if (action.equals("com.alronor.app.bird.sounds.AudioCache.action.SET_ITEM")) {
            // nothing
        } else if (action.equals("com.alronor.app.bird.sounds.AudioCache.action.DOWNLOAD")) {
            // The download key is the URL given in FROM_URI; autoplay and its PendingIntent pass
            // through to the downloader.
            String key = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.alronor.app.bird.sounds.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.alronor.app.bird.sounds.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.alronor.app.bird.sounds.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.alronor.app.bird.sounds.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FROM_URI");
            deleteCached(key);
        }

        return START_NOT_STICKY;
    }

    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.alronor.app.bird.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronor.app.bird.sounds.extra.FILENAME", cacheFileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum name in STATUS and the URL in FILE.
     */
    void broadcastStatusChange(String url, CacheItem.ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.alronor.app.bird.sounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronor.app.bird.sounds.extra.STATUS", status.name());
        intent.putExtra("com.alronor.app.bird.sounds.extra.FILE", url);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastSaved(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.alronor.app.bird.sounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronor.app.bird.sounds.extra.FILENAME", cacheFileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.alronor.app.bird.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronor.app.bird.sounds.extra.FILENAME", cacheFileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty FILE and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.alronor.app.bird.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronor.app.bird.sounds.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Puts the message in FILE rather than ERROR_MESSAGE, unlike the two-argument form below.
     */
    void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.alronor.app.bird.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronor.app.bird.sounds.extra.FILE", message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Here FILE holds the URL or file name and ERROR_MESSAGE holds the text.
     */
    final void broadcastErrorMessage(String cacheFileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.alronor.app.bird.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alronor.app.bird.sounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.alronor.app.bird.sounds.extra.FILE", cacheFileName);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloading(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.alronor.app.bird.sounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.alronor.app.bird.sounds.extra.FROM_URI", url);
        intent.putExtra("com.alronor.app.bird.sounds.extra.TO_PATH", filePath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.alronor.app.bird.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.alronor.app.bird.sounds.extra.FROM_URI", url);
        intent.putExtra("com.alronor.app.bird.sounds.extra.TO_PATH", filePath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.alronor.app.bird.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.alronor.app.bird.sounds.extra.FROM_URI", url);
        intent.putExtra("com.alronor.app.bird.sounds.extra.TO_PATH", filePath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under the name current and attaches this service's callbacks to it;
     * with merge set, the previous current map is first merged into it. With no registered map, a
     * fresh one is created, registered and loaded from storage. currentFile changes last in both
     * branches.
     */
    final void setCurrentFile(String cacheFileName, boolean merge) {
        AudioCacheMap requestedMap = getCacheMap(cacheFileName);
        if (requestedMap == null) {
            // Cache doesn't exist yet, create it and load it from storage
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;

            registerCacheMap(cacheFileName, cacheMap);
            startLoading(cacheFileName);

        }
        else {
            requestedMap.deleteCallback = deleteCallback;
            requestedMap.statusListener = statusListener;

            // A map is never merged into itself.
            if (merge && cacheMap != null && requestedMap != cacheMap) {
                requestedMap.mergeFrom(cacheMap);
            }
            cacheMap = requestedMap;
        }

        currentFile = cacheFileName;
    }

    public final void setStatusListener(AudioCacheManager.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Like the other item setters, this does nothing once onDestroy has cleared cacheMap.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Saves the current map under the given name, so the same map can be written to any file name.
     * startSaving drops an empty name.
     */
    final void saveCache(String cacheFileName) {
        startSaving(cacheFileName, cacheMap);
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean downloadWithoutPlay(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or a
     * download was started. Returns false when there is no map, the URL is empty, or there is no
     * connection. A downloaded flag whose file is gone falls through to a new download.
     */
    public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(url)) {
            // already in work
            return true;
        }
        if (cacheMap != null && url != null && url.length() > 0) {
            if (!overwrite && cacheMap.isDownloaded(url)) {
                // Already downloaded
                String localPath = cacheMap.getLocalPath(url);
                File f = new File(localPath);
                if (f.exists()) {
                    // The item is set READY and ALREADY_IN_CACHE is broadcast with the stored
                    // path, without any network access.
                    cacheMap.setStatus(url, CacheItem.ItemStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.alronor.app.bird.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.alronor.app.bird.sounds.extra.FROM_URI", url);
                    intent.putExtra("com.alronor.app.bird.sounds.extra.TO_PATH", localPath);
                    broadcaster.sendBroadcast(intent);

                    return true;
                }
            }

            // Checked after the cache test, so cached files are still served while offline.
            if (!ConnectivityChecker.isConnected()) {
                return false;
            }

            // QUEUED is set before the downloader is started; its DOWNLOADING broadcast later
            // moves the item on.
            cacheMap.setStatus(url, CacheItem.ItemStatus.QUEUED);

            // prepare destination filename
            File directory = new File(cacheMap.getDirectory());
            // The mkdirs result is not checked; an existing directory is fine.
            directory.mkdirs();
            // A new local path is created and stored on every download, including overwrites.
            String newPath = cacheMap.createLocalPath(url);
            cacheMap.setLocalPath(url, newPath);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.alronor.app.bird.sounds.extra.FROM_URI", url);
            downloadIntent.putExtra("com.alronor.app.bird.sounds.extra.TO_PATH", cacheMap.getLocalPath(url));
            downloadIntent.putExtra("com.alronor.app.bird.sounds.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.alronor.app.bird.sounds.extra.AUTOPLAY", autoPlay);
            // Tags the download with the current cache file. If currentFile changes before it
            // ends, the receiver sees the mismatch and forwards the record to the updater.
            downloadIntent.putExtra("com.alronor.app.bird.sounds.extra.AUDIO_CACHE_FILENAME", currentFile);
            downloadIntent.putExtra("com.alronor.app.bird.sounds.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                downloadIntent.putExtra("com.alronor.app.bird.sounds.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            // The OVERWRITE passed to the downloader is always false, whatever was requested here.
            downloadIntent.putExtra("com.alronor.app.bird.sounds.extra.OVERWRITE", false);
            // negative list
            ArrayList<String> filters = new ArrayList<String>();
            // text/html is the only type listed.
            filters.add("text/html");
            downloadIntent.putStringArrayListExtra("com.alronor.app.bird.sounds.extra.UNACCEPTABLE_MIME_TYPES", filters);
            startService(downloadIntent);

            // The counter is raised and the service goes to the foreground only here, where the
            // downloader is started, so the early returns above leave both alone.
            Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
            // Example: starting two downloads gives 2, and both must end before the save and
            // stopForeground run.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            // Marked pending last, so a repeat call for the same URL returns at the first check.
            addPendingUrl(url);
            return true;
        }
        return false;
    }


    /**
     * Returns false when there is no map, the URL is empty, there is no connection, or the item is
     * not downloaded; otherwise true. A stored path whose file is missing is reset at once. An
     * empty stored path changes nothing but still returns true.
     */
    public final boolean deleteCached(String url) {
        if (cacheMap != null && url != null && url.length() > 0 && ConnectivityChecker.isConnected()) {
            if (cacheMap.isDownloaded(url)) {
                String filePath = cacheMap.getLocalPath(url);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // When the file exists, the flag and status are reset in the callback once
                        // the delete task succeeds, in the map that held the item even if the
                        // service has stopped by then; a failure leaves the item as it was and
                        // broadcasts an error.
                        AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask((result) -> {
                            if (result) {
                                map.setFlag(url, false);
                                map.setStatus(url, CacheItem.ItemStatus.READY);
                                broadcastDeleted(url, filePath);
                            }
                            else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                            }
                        });
                        task.execute(filePath);
                        return true;
                    }
                    cacheMap.setFlag(url, false);
                    cacheMap.setStatus(url, CacheItem.ItemStatus.READY);
                }
                return true;
            }
        }
        return false;
    }

    public final boolean hasItem(String key) {
        return cacheMap != null && cacheMap.hasItem(key);
    }

    /**
     * Returns CacheItem.empty() when there is no map, never null from this branch.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String url) {
        return cacheMap != null && cacheMap.isDownloaded(url);
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getLocalPath(String key) {
        return cacheMap != null ? cacheMap.getLocalPath(key) : "";
    }
}
