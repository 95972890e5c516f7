/*
 * Tests AudioCacheService end to end under Robolectric: its manifest entries and notification
 * channel, item state, saving on destroy, downloads with progress and autoplay, the in-cache and
 * overwrite cases, repeated and offline requests, failed answers and deletion. Requests reach the
 * service through the Host fixture, and recordings come from the Server rule, whose hits count the
 * requests made for each name.
 */
package com.alronor.app.bird.sounds;

import static com.alronor.app.bird.sounds.Host.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Rule
    public final Server server = new Server();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(false);
    }

    @Test
    public void startsFromTheManifestWithItsChannelAndBinder() {
        // Each of these five services must resolve for an explicit intent, which needs its own
        // manifest entry.
        for (Class<?> service : new Class<?>[] {AudioCacheService.class, FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class}) {
            assertNotNull(service.getName(), host.app.getPackageManager().resolveService(new Intent(host.app, service), 0));
        }
        // Same channel id as the one AudioCacheSaver.notification builds its notifications on.
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        assertEquals(host.controller.get(), host.service);
    }

    @Test
    public void itemStateShowsInTheMapTheBroadcastAndTheListener() throws Exception {
        List<String> heard = new ArrayList<String>();
        // The listener records each status it hears as "key STATUS".
        host.service.setStatusListener((key, status) -> heard.add(key + " " + status));
        host.service.setItemStatus("u", CacheItem.ItemStatus.QUEUED);
        host.service.setItemFlag("u", true);
        host.service.setItemProgress("u", 40);
        host.settle();

        assertTrue(host.service.hasItem("u"));
        assertEquals(CacheItem.ItemStatus.QUEUED, host.service.getItem("u").getStatus());
        assertEquals(40, host.service.getItem("u").getProgress());
        assertTrue(host.service.isDownloaded("u"));
        // Only setItemStatus reaches the listener; the flag and progress calls add nothing to
        // heard.
        assertEquals(Collections.singletonList("u QUEUED"), heard);
        // The change is also broadcast, with the key in FILE and the status name in STATUS.
        Intent change = host.last("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("u", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        // An unknown key stays absent, yet getItem still answers with a new READY item instead of
        // null.
        assertFalse(host.service.hasItem("v"));
        assertEquals(CacheItem.ItemStatus.READY, host.service.getItem("v").getStatus());
    }

    @Test
    public void stoppingSavesUnsavedChangesAndUnregistersTheReceivers() throws Exception {
        host.step("OPEN", "birds");
        host.service.setItemStatus("u", CacheItem.ItemStatus.QUEUED);
        // Destroying the service must write the unsaved change to the file birds, which is then
        // read straight from disk.
        host.controller.destroy();
        host.settle();
        assertTrue(AudioCacheLoader.read(host.app, "birds").hasItem("u"));

        // A downloader answer arriving after destroy must produce no DOWNLOADED broadcast from the
        // cache, showing its receivers are unregistered.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.alronor.app.bird.sounds.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "birds").putExtra(EXTRA + "FROM_URI", "u"));
        host.settle();
        assertNull(host.last("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void downloadsRecordingsWithProgressAutoplayAndOneSaveAtTheEnd() throws Exception {
        List<String> shown = new ArrayList<String>();
        IntentFilter progress = new IntentFilter("com.alronor.app.bird.sounds.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // At each PROGRESS broadcast the download notification's progress and maximum are recorded
        // as "progress/max".
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progress);
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        host.step("OPEN", "birds");
        // Both downloads are queued before either runs, and only a.mp3 asks for autoplay with the
        // play intent.
        host.app.startService(host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", server.url("a.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        host.app.startService(host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", server.url("b.mp3")));
        host.settle();

        String a = host.service.getLocalPath(server.url("a.mp3"));
        String b = host.service.getLocalPath(server.url("b.mp3"));
        // Recordings are placed in an audio folder inside the app's files directory.
        assertEquals(new File(host.app.getFilesDir(), "audio"), new File(a).getParentFile());
        // Each file must hold exactly the bytes the server sent for it.
        assertArrayEquals(Server.A, Files.readAllBytes(new File(a).toPath()));
        assertArrayEquals(Server.B, Files.readAllBytes(new File(b).toPath()));
        assertTrue(host.service.isDownloaded(server.url("b.mp3")));
        assertTrue(host.actions().contains("AudioCache.broadcast.DOWNLOADING"));
        // DOWNLOADED carries the written path in TO_PATH; the last one is for b.mp3.
        assertEquals(b, host.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The first shown progress comes after 65536 bytes of a 100000-byte answer, matching the
        // downloader's 64 KiB reporting step.
        assertEquals("65536/100000", shown.get(0));
        // The first broadcast the app sent is the autoplay intent of a.mp3.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Two downloads must end in one saver run, not one per download.
        assertEquals(1, Collections.frequency(host.ran, "AudioCacheSaver"));
        // The file on disk already records b.mp3 as downloaded.
        assertTrue(AudioCacheLoader.read(host.app, "birds").isDownloaded(server.url("b.mp3")));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void aDownloadedUrlIsInCacheUnlessOverwritten() throws Exception {
        String url = server.url("a.mp3");
        host.step("DOWNLOAD", url);
        String first = host.service.getLocalPath(url);
        // A second DOWNLOAD of a downloaded URL answers ALREADY_IN_CACHE with the same path,
        // leaves the status READY and sends no request.
        host.step("DOWNLOAD", url);
        assertEquals(first, host.last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.ItemStatus.READY, host.service.getItem(url).getStatus());
        assertEquals(1, server.hits("a.mp3"));

        // With OVERWRITE the URL is fetched again into a different path, and the old file is
        // deleted and reported as DELETED with its path.
        host.send(host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(2, server.hits("a.mp3"));
        assertNotEquals(first, host.service.getLocalPath(url));
        assertTrue(new File(host.service.getLocalPath(url)).exists());
        assertFalse(new File(first).exists());
        assertEquals(first, host.last("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void aPendingUrlIsFetchedOnce() throws Exception {
        // Both requests are started before the first runs, and the URL must still be fetched only
        // once.
        host.app.startService(host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", server.url("a.mp3")));
        host.app.startService(host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", server.url("a.mp3")));
        host.settle();
        assertEquals(1, server.hits("a.mp3"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void offlineNothingIsFetched() throws Exception {
        // With no active network, downloadWithoutPlay returns false, nothing is fetched and no
        // foreground notification is ever shown.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(host.service.downloadWithoutPlay(server.url("a.mp3")));
        host.settle();
        assertEquals(0, server.hits("a.mp3"));
        assertNull(shadowOf(host.service).getLastForegroundNotification());
    }

    @Test
    public void aMissingOrHtmlAnswerIsAnError() throws Exception {
        // missing.mp3 draws a 404 and page an HTML answer; the ERROR broadcast's FILE holds a
        // message naming the status or the type.
        for (String name : new String[] {"missing.mp3", "page"}) {
            String url = server.url(name);
            host.step("DOWNLOAD", url);
            assertTrue(host.last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains(name.equals("page") ? "text/html" : "404"));
            assertEquals(CacheItem.ItemStatus.ERROR, host.service.getItem(url).getStatus());
            // No file may be left at the path chosen for the failed download.
            assertFalse(new File(host.service.getLocalPath(url)).exists());
            assertTrue(shadowOf(host.service).isForegroundStopped());
        }
    }

    @Test
    public void deletesADownloadedRecordingAndLeavesAnUnknownOne() throws Exception {
        String url = server.url("a.mp3");
        host.step("DOWNLOAD", url);
        String path = host.service.getLocalPath(url);
        // DELETE removes the file, clears the downloaded flag and broadcasts DELETED with the old
        // path.
        host.step("DELETE", url);
        assertFalse(new File(path).exists());
        assertFalse(host.service.isDownloaded(url));
        assertEquals(path, host.last("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));

        int broadcasts = host.broadcasts.size();
        // Deleting a URL that was never downloaded returns false and broadcasts nothing at all.
        assertFalse(host.service.deleteCached(server.url("b.mp3")));
        host.settle();
        assertEquals(broadcasts, host.broadcasts.size());
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStopsStillResetsTheItem() throws Exception {
        String url = server.url("a.mp3");
        host.step("OPEN", "birds");
        host.step("DOWNLOAD", url);
        String path = host.service.getLocalPath(url);
        // The delete is started and the service destroyed before it can finish.
        assertTrue(host.service.deleteCached(url));
        host.controller.destroy();
        host.settle();
        assertFalse(new File(path).exists());
        // The map registered under birds outlives the service, and the late deletion must still
        // clear its downloaded flag.
        assertFalse(AudioCacheService.getCacheMap("birds").isDownloaded(url));
        assertEquals(path, host.last("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }
}
