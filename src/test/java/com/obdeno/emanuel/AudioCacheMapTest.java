/*
 * Tests AudioCacheMap under Robolectric: eviction past the size limit, which deletes the evicted
 * file and tells the listener; setters that create entries for unknown URLs and report statuses;
 * path lookup under audio_cache; and a merge that only fills in missing keys.
 */
package com.obdeno.emanuel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();

    /**
     * Creates an empty file at the path that add() reserves, then marks the key downloaded, so
     * eviction has a real file to delete.
     */
    private void addDownloaded(AudioCacheMap map, String key) throws Exception {
        File file = new File(map.getDirectory(), map.add(key));
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.markDownloaded(key, true);
    }

    @Test
    public void overItsSizeTheLeastRecentlyUsedItemLeavesAndItsFileIsDeleted() throws Exception {
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> events.add(key + " " + path + " " + deleted));
        addDownloaded(map, "https://example.com/a.mp3");
        addDownloaded(map, "https://example.com/b.mp3");
        String bPath = map.getItemPath("https://example.com/b.mp3");
        // Touching a makes b the least recently used of the two entries.
        map.getItem("https://example.com/a.mp3");
        // Adding c as a third entry exceeds the size of 2, so b is evicted rather than a, and its
        // file is deleted, with true as the listener's last argument.
        map.setItemStatus("https://example.com/c.mp3", CacheItem.CacheStatus.QUEUED);
        host.settle();
        assertEquals(List.of("https://example.com/b.mp3 " + bPath + " true"), events);
        assertFalse(new File(bPath).exists());
        assertFalse(map.containsKey("https://example.com/b.mp3"));
        assertTrue(map.isItemDownloaded("https://example.com/a.mp3"));
    }

    @Test
    public void settersAddUnknownUrlsAndReportEveryStatus() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.statusListener = (key, status) -> events.add(key + " " + status);
        map.setItemStatus("u1", CacheItem.CacheStatus.QUEUED);
        map.setItemSizeAndStatus("u1", 9, CacheItem.CacheStatus.QUEUED);
        map.setItemSize("u2", 4);
        // setItemSize alone adds u2 without reporting; both status setters report, even when the
        // status is unchanged.
        assertEquals(List.of("u1 QUEUED", "u1 QUEUED"), events);
        assertEquals(9, map.getItem("u1").size);
        assertTrue(map.containsKey("u2"));
        // Calling add on a key already present returns the same name, placed under
        // filesDir/audio_cache.
        assertEquals(new File(host.app.getFilesDir(), "audio_cache/" + map.add("u1")).getPath(), map.getItemPath("u1"));
        // An unknown key gives an empty path rather than null.
        assertEquals("", map.getItemPath("unknown"));
    }

    @Test
    public void mergeCopiesOnlyTheEntriesThisMapLacks() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        AudioCacheMap other = new AudioCacheMap(8, null);
        map.setItemStatus("both", CacheItem.CacheStatus.ERROR);
        other.setItemStatus("both", CacheItem.CacheStatus.DOWNLOADED);
        other.setItemSizeAndStatus("other", 5, CacheItem.CacheStatus.CANCELLED);
        // A key present in both maps keeps this map's ERROR; the key only other holds arrives with
        // its size and status.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheStatus.ERROR, map.getItemStatus("both"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, map.getItemStatus("other"));
        assertEquals(5, map.getItem("other").size);
    }
}
