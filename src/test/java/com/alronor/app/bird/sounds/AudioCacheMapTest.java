/*
 * Tests AudioCacheMap under Robolectric: merging, choosing new local paths and deleting a file
 * that an item's new path replaces. The delete callback records each deletion as "key path
 * success" in the list deleted.
 */
package com.alronor.app.bird.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> deleted = new ArrayList<String>();
    private final AudioCacheMap map = new AudioCacheMap((key, filePath, success) -> deleted.add(key + " " + filePath + " " + success));

    @Before
    public void setUp() {
        // Background work of each AsyncTask runs inline, so FileDeleteTask deletes at once, but
        // its onPostExecute still waits until the main Looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Paths are then made in the app's files folder, where the test can create real files.
        AudioCacheMap.directory = RuntimeEnvironment.getApplication().getFilesDir().getPath();
    }

    @Test
    public void theOtherMapsEntryWinsAMerge() {
        AudioCacheMap other = new AudioCacheMap(null);
        map.setStatus("shared", CacheItem.ItemStatus.READY);
        map.setStatus("mine", CacheItem.ItemStatus.READY);
        other.setStatus("shared", CacheItem.ItemStatus.DOWNLOADED);
        map.mergeFrom(other);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, map.getItem("shared").getStatus());
        assertTrue(map.hasItem("mine"));
    }

    @Test
    public void aNewLocalPathNamesNoExistingFile() throws Exception {
        String first = map.createLocalPath("http://host/birds/robin.mp3");
        assertEquals(new File(AudioCacheMap.directory, "robin.mp3").getPath(), first);
        // With robin.mp3 now on disk, the next call has to number the name, giving robin-1.mp3.
        assertTrue(new File(first).createNewFile());
        String second = map.createLocalPath("http://host/other/robin.mp3");
        assertNotEquals(first, second);
        // Once an item holds the second path, the third call skips it even though no file exists
        // there: robin.mp3 exists, robin-1.mp3 is in use, so robin-2.mp3 is chosen.
        map.setLocalPath("other", second);
        String third = map.createLocalPath("http://host/third/robin.mp3");
        assertFalse(third.equals(first) || third.equals(second));
    }

    @Test
    public void aReplacedFileIsDeletedAndReported() throws Exception {
        File old = new File(map.createLocalPath("http://host/robin.mp3"));
        assertTrue(old.createNewFile());
        map.setLocalPath("u", old.getPath());
        // Setting the same path again deletes nothing, so one deletion only is expected below.
        map.setLocalPath("u", old.getPath());
        // robin.mp3 still exists, so this gives robin-1.mp3, and replacing the path deletes
        // robin.mp3.
        map.setLocalPath("u", map.createLocalPath("http://host/robin.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(old.exists());
        assertEquals(Collections.singletonList("u " + old.getPath() + " true"), deleted);
    }
}
