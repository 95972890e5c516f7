/*
 * Tests how the service keeps its map in named files: saving under a name, loading on OPEN or
 * LOAD_CACHE, merging an older file once, saving only changes, the order of saver and loader runs,
 * and recording a download whose cache file stopped being current. saveFile writes a file holding
 * one DOWNLOADED item with AudioCacheSaver.write, without going through the service.
 */
package com.alronor.app.bird.sounds;

import static com.alronor.app.bird.sounds.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    @Rule
    public final Server server = new Server();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(false);
    }

    private void saveFile(String cacheFileName, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
        AudioCacheSaver.write(host.app, cacheFileName, map);
    }

    @Test
    public void savesTheMapToTheNamedFile() throws Exception {
        host.step("OPEN", "birds");
        host.step("DOWNLOAD", server.url("a.mp3"));
        host.step("DOWNLOAD", server.url("b.mp3"));
        // SAVE_CACHE with a name writes the current map to that file, and SAVED carries the name
        // in FILENAME.
        host.step("SAVE_CACHE", "copy");
        assertEquals("copy", host.last("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = AudioCacheLoader.read(host.app, "copy");
        assertTrue(saved.isDownloaded(server.url("a.mp3")));
        assertEquals(host.service.getLocalPath(server.url("b.mp3")), saved.getLocalPath(server.url("b.mp3")));
    }

    @Test
    public void aFreshRunOpensTheSavedFile() throws Exception {
        host.step("OPEN", "birds");
        host.step("DOWNLOAD", server.url("a.mp3"));
        host.step("DOWNLOAD", server.url("b.mp3"));
        // After the restart the map is empty until OPEN runs AudioCacheLoader on the file birds.
        host.step("RESTART", null);
        assertFalse(host.service.hasItem(server.url("a.mp3")));
        host.step("OPEN", "birds");
        assertEquals("AudioCacheLoader", host.ran.get(host.ran.size() - 1));
        assertEquals("birds", host.last("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.service.isDownloaded(server.url("a.mp3")));
        // The recording's file itself survives the restart as well.
        assertTrue(new File(host.service.getLocalPath(server.url("b.mp3"))).exists());
    }

    @Test
    public void loadCacheReadsTheCurrentFileOrReportsAMissingOne() throws Exception {
        // LOAD_CACHE of a file that does not exist is answered with ERROR, never LOADED.
        host.step("LOAD_CACHE", "none");
        assertNotNull(host.last("AudioCache.broadcast.ERROR"));
        assertNull(host.last("AudioCache.broadcast.LOADED"));

        host.step("OPEN", "birds");
        saveFile("birds", "u");
        // LOAD_CACHE without a name rereads the current file, picking up the item u that saveFile
        // wrote directly.
        host.step("LOAD_CACHE", null);
        assertNotNull(host.last("AudioCache.broadcast.LOADED"));
        assertTrue(host.service.hasItem("u"));
    }

    @Test
    public void mergesAnOlderFileOnce() throws Exception {
        saveFile("old", "o");
        host.step("OPEN", "birds");
        host.service.setItemStatus("u", CacheItem.ItemStatus.READY);
        // MERGE adds old's items to the current map while keeping u, then deletes old and marks it
        // not found.
        host.step("MERGE", "old");
        assertEquals("old", host.last("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.service.hasItem("o"));
        assertTrue(host.service.hasItem("u"));
        assertFalse(host.app.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "old"));

        int broadcasts = host.broadcasts.size();
        saveFile("old", "again");
        // Although old exists again, the loader refuses a merge of a file marked not found, so a
        // single broadcast follows and again is never added.
        host.step("MERGE", "old");
        assertEquals(broadcasts + 1, host.broadcasts.size());
        assertFalse(host.service.hasItem("again"));
    }

    @Test
    public void onlyIfChangedSavesOnlyChanges() throws Exception {
        host.step("OPEN", "birds");
        Intent save = host.action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Of three saves around one change, only one finds unsaved changes, so the saver runs
        // once.
        host.send(save);
        host.service.setItemStatus("u", CacheItem.ItemStatus.READY);
        host.send(save);
        host.send(save);
        assertEquals(1, Collections.frequency(host.ran, "AudioCacheSaver"));
    }

    @Test
    public void aChangeWhileTheSaverWritesIsSavedNextTime() throws Exception {
        host.step("OPEN", "birds");
        Intent save = host.action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.service.setItemStatus("u", CacheItem.ItemStatus.READY);
        host.app.startService(save);
        // The service handles the save and the saver is then run by hand, so its SAVED answer
        // still waits in the main Looper when u changes to QUEUED. That change must still count as
        // unsaved, and the next ONLY_IF_CHANGED save has to write it.
        host.runNextService();
        Intent saving = shadowOf(host.app).getNextStartedService();
        // the file is written; the saver's SAVED waits in the main Looper while the item changes
        Robolectric.buildService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
        Thread.sleep(5);
        host.service.setItemStatus("u", CacheItem.ItemStatus.QUEUED);
        host.settle();
        host.send(save);
        assertEquals(CacheItem.ItemStatus.QUEUED, AudioCacheLoader.read(host.app, "birds").getItem("u").getStatus());
    }

    @Test
    public void aStaleSaverAnswerForAnotherFileIsIgnored() throws Exception {
        host.step("OPEN", "birds");
        host.app.startService(host.action("SAVE_CACHE"));
        host.runNextService();
        // A SAVED answer naming another file must not be taken for the pending save of birds.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.alronor.app.bird.sounds.AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", "other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.last("AudioCache.broadcast.SAVED"));
        // The real answer for birds arrives once the started saver runs.
        host.settle();
        assertEquals("birds", host.last("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void aLoadAskedForDuringASaveWaitsForIt() throws Exception {
        host.step("OPEN", "birds");
        host.app.startService(host.action("SAVE_CACHE"));
        // A LOAD_CACHE asked for while a save is pending is held back: after the service handles
        // both requests only the saver has been started, and the loader runs after the save ends.
        host.app.startService(host.action("LOAD_CACHE"));
        host.runNextService();
        host.runNextService();
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.settle();
        assertEquals("AudioCacheLoader", host.ran.get(host.ran.size() - 1));
    }

    /**
     * Starts a download with autoplay for cache file a, then makes b the current file before the
     * download runs.
     */
    private void downloadForAFileNoLongerCurrent() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.step("OPEN", "a");
        host.app.startService(host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", server.url("a.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        host.runNextService();
        host.service.setCurrentFile("b", false);
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
        downloadForAFileNoLongerCurrent();
        host.settle();
        String url = server.url("a.mp3");
        // The finished download must be found in the saved map of a, with its file on disk, and
        // still be broadcast and autoplayed.
        AudioCacheMap saved = AudioCacheLoader.read(host.app, "a");
        assertTrue(saved.isDownloaded(url));
        assertTrue(new File(saved.getLocalPath(url)).exists());
        assertEquals(url, host.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void aFailedUpdateReleasesTheDownload() throws Exception {
        downloadForAFileNoLongerCurrent();
        // A directory at a's path makes reading or writing the map fail, so the updater answers
        // ERROR.
        assertTrue(host.app.getFileStreamPath("a").mkdir());
        host.settle();
        assertNotNull(host.last("AudioCacheUpdater.broadcast.ERROR"));
        // The download is then not reported as DOWNLOADED, yet the service still leaves the
        // foreground.
        assertNull(host.last("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }
}
