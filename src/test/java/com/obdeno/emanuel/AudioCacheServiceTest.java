/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. The tests check the
 * broadcasts it sends, its foreground notification, the files it writes into its cache directory,
 * and the cache map files it saves and loads. Each test first selects a named cache file, because
 * downloads, saves and loads are recorded against the selected map, and then starts work through
 * action intents, direct calls or the binder. The /slow path gives a 5 MiB response that stalls
 * until host.slowRelease is counted down, which lets tests act in mid-download.
 */
package com.obdeno.emanuel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.obdeno.emanuel.AudioCache.broadcast.";
    private static final String FROM_URI = "com.obdeno.emanuel.extra.FROM_URI";
    /**
     * Lists every broadcast action these tests await or check, including the downloader's
     * PROGRESS, which the service's notification mirrors.
     */
    private final Host host = new Host(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED",
            BROADCAST + "LOADED", "com.obdeno.emanuel.FileDownloader.broadcast.PROGRESS");
    private final Map<String, byte[]> files = new HashMap<>();
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Clears the static caches before each test so that no map survives from an earlier test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        files.put("one.mp3", new byte[]{1, 2, 3});
        files.put("two.mp3", new byte[]{4, 5});
        base = host.serve("audio/mpeg", files);
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bound() {
        // Reaches the service as a same-process client would, through the ServiceBinder that
        // onBind returns.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    private Intent action(String name) {
        // Builds an explicit intent whose action is the service's action prefix plus the given
        // name.
        return new Intent("com.obdeno.emanuel.AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    /** Takes the STATUS_CHANGE broadcasts for the URL, until one with the last status. */
    private List<String> statuses(String url, String last) {
        List<String> statuses = new ArrayList<>();
        // Skips broadcasts for other URLs and keeps repeats, so the list shows the whole sequence
        // up to and including the awaited status.
        while (!statuses.contains(last)) {
            Intent change = host.await(BROADCAST + "STATUS_CHANGE");
            if (url.equals(change.getStringExtra("com.obdeno.emanuel.extra.FILE"))) {
                statuses.add(change.getStringExtra("com.obdeno.emanuel.extra.STATUS"));
            }
        }
        return statuses;
    }

    /** Selects the cache file and waits for its load to end. */
    private void select(String filename) {
        service.selectCache(filename);
        host.settle();
    }

    /**
     * Writes a cache file directly through AudioCacheMap, each key with size 3 and status ERROR,
     * so a later select or merge has a known file to read.
     */
    private void saveMap(String filename, String... keys) throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        for (String key : keys) {
            map.setItemSizeAndStatus(key, 3, CacheItem.CacheStatus.ERROR);
        }
        map.save(host.app, filename);
    }

    @Test
    public void downloadsTwoTracksIntoTheCacheAndThenSavesIt() throws Exception {
        select("tracks");
        String one = base + "/one.mp3", slow = base + "/slow";
        // One download arrives as a DOWNLOAD action intent and the other through the binder, whose
        // download call must return true.
        host.start(action("DOWNLOAD").putExtra(FROM_URI, one));
        assertTrue(bound().download(slow));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(one, "DOWNLOADED"));
        assertEquals(one, host.await(BROADCAST + "DOWNLOADING").getStringExtra(FROM_URI));
        assertEquals(one, host.await(BROADCAST + "DOWNLOADED").getStringExtra(FROM_URI));

        // PROGRESS broadcasts for one may come first, so they are skipped until one for slow
        // arrives.
        Intent slowProgress;
        do {
            slowProgress = host.await("com.obdeno.emanuel.FileDownloader.broadcast.PROGRESS");
        } while (!slow.equals(slowProgress.getStringExtra(FROM_URI)));
        Notification progress = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The notification's progress bar is scaled to slow's 5 MiB total and shows the bytes that
        // the awaited PROGRESS broadcast reported.
        assertEquals(5 * 1024 * 1024, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(slowProgress.getLongExtra("com.obdeno.emanuel.extra.PROGRESS_BYTES", 0), progress.extras.getInt(Notification.EXTRA_PROGRESS));
        host.slowRelease.countDown();
        assertEquals(slow, host.await(BROADCAST + "DOWNLOADED").getStringExtra(FROM_URI));
        // Once both downloads finish, the selected cache is saved under its name and the
        // foreground notification is removed.
        assertEquals("tracks", host.await(BROADCAST + "SAVED").getStringExtra("com.obdeno.emanuel.extra.FILENAME"));
        ShadowService shadow = Shadow.extract(service);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());

        // The cache holds one's exact bytes, and slow lands in the service's directory at full
        // size and is marked downloaded in the saved map.
        assertArrayEquals(files.get("one.mp3"), Files.readAllBytes(new File(service.getItemPath(one)).toPath()));
        assertEquals(new File(service.getDirectory()), new File(service.getItemPath(slow)).getParentFile());
        assertEquals(5 * 1024 * 1024, new File(service.getItemPath(slow)).length());
        assertTrue(service.isItemDownloaded(one) && service.isItemDownloaded(slow));
        assertTrue(AudioCacheMap.load(host.app, "tracks").isItemDownloaded(slow));
    }

    @Test
    public void aTrackAlreadyOnDiskIsNotFetchedAgain() throws Exception {
        select("again");
        String one = base + "/one.mp3";
        service.download(one);
        host.await(BROADCAST + "DOWNLOADED");
        // A second request for a downloaded URL answers ALREADY_IN_CACHE with the existing path,
        // and the server still counts a single fetch.
        service.download(one);
        assertEquals(service.getItemPath(one), host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra("com.obdeno.emanuel.extra.TO_PATH"));
        host.settle();
        assertEquals(1, host.requests.get("/one.mp3").get());
        String two = base + "/two.mp3";
        service.download(two);
        host.await(BROADCAST + "DOWNLOADED");
        host.settle();
        assertTrue(AudioCacheMap.load(host.app, "again").isItemDownloaded(two));
        assertTrue(((ShadowService) Shadow.extract(service)).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadIsAnError() {
        select("failing");
        String missing = base + "/missing.mp3";
        service.download(missing);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), statuses(missing, "ERROR"));
        // Skips ERROR broadcasts until one mentions 404; String.valueOf turns a missing message
        // into "null" instead of throwing.
        while (!String.valueOf(host.await(BROADCAST + "ERROR").getStringExtra("com.obdeno.emanuel.extra.ERROR_MESSAGE")).contains("404")) {
        }
        assertFalse(service.isItemDownloaded(missing));
    }

    @Test
    public void aCancelledDownloadEndsCancelled() {
        select("cancelling");
        String slow = base + "/slow";
        service.download(slow);
        statuses(slow, "DOWNLOADING");
        // A cancel during DOWNLOADING must report CANCELLED; after the stalled response is
        // released the item stays CANCELLED and no file remains.
        service.cancelDownload(slow);
        statuses(slow, "CANCELLED");
        host.slowRelease.countDown();
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(slow).status);
        assertFalse(new File(service.getItemPath(slow)).exists());
    }

    @Test
    public void deletingADownloadedTrackRemovesItsFile() {
        select("deleting");
        String one = base + "/one.mp3";
        service.download(one);
        host.await(BROADCAST + "DOWNLOADED");
        File file = new File(service.getItemPath(one));
        // deleteItem returns true and broadcasts DELETED with both the URL and the deleted path;
        // the item stays in the map but is no longer downloaded.
        assertTrue(service.deleteItem(one));
        Intent deleted = host.await(BROADCAST + "DELETED");
        assertEquals(one, deleted.getStringExtra(FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra("com.obdeno.emanuel.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isItemDownloaded(one));
        assertTrue(service.containsItem(one));
    }

    @Test
    public void aSavedCacheLoadsWhenANewServiceInstanceSelectsIt() {
        select("kept");
        service.setItemSizeAndStatus("https://example.com/a.mp3", 42, CacheItem.CacheStatus.ERROR);
        service.setItemStatus("https://example.com/b.mp3", CacheItem.CacheStatus.CANCELLED);
        host.start(action("SAVE_CACHE"));
        assertEquals("kept", host.await(BROADCAST + "SAVED").getStringExtra("com.obdeno.emanuel.extra.FILENAME"));

        // Clearing the static caches makes the fresh instance read the saved file instead of
        // reusing the map held in memory.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // Selecting the saved name loads it, and a LOAD_CACHE action loads it again; each load
        // sends LOADED with the file name.
        fresh.selectCache("kept");
        assertEquals("kept", host.await(BROADCAST + "LOADED").getStringExtra("com.obdeno.emanuel.extra.FILENAME"));
        fresh.onStartCommand(action("LOAD_CACHE"), 0, 1);
        assertEquals("kept", host.await(BROADCAST + "LOADED").getStringExtra("com.obdeno.emanuel.extra.FILENAME"));
        assertEquals(42, fresh.getItem("https://example.com/a.mp3").size);
        assertEquals(CacheItem.CacheStatus.ERROR, fresh.getItem("https://example.com/a.mp3").status);
        assertEquals(CacheItem.CacheStatus.CANCELLED, fresh.getItem("https://example.com/b.mp3").status);
    }

    @Test
    public void selectingAnotherCacheSavesTheFirstAndLoadsTheOther() throws Exception {
        saveMap("b", "https://example.com/in-b.mp3");
        // An item set before any cache is selected is carried into the first selected cache, a,
        // and is saved in a's file.
        service.setItemStatus("https://example.com/early.mp3", CacheItem.CacheStatus.READY);
        select("a");
        assertTrue(service.containsItem("https://example.com/early.mp3"));
        String one = base + "/one.mp3";
        service.download(one);
        host.await(BROADCAST + "DOWNLOADED");
        host.await(BROADCAST + "SAVED");
        service.setItemStatus(one, CacheItem.CacheStatus.READY);
        // Switching caches saves a first and then loads b, so the service holds b's entries and
        // not one, while a's file keeps one as downloaded.
        service.selectCache("b");
        assertEquals("a", host.await(BROADCAST + "SAVED").getStringExtra("com.obdeno.emanuel.extra.FILENAME"));
        assertEquals("b", host.await(BROADCAST + "LOADED").getStringExtra("com.obdeno.emanuel.extra.FILENAME"));
        assertTrue(service.containsItem("https://example.com/in-b.mp3"));
        assertFalse(service.containsItem(one));
        AudioCacheMap a = AudioCacheMap.load(host.app, "a");
        assertTrue(a.isItemDownloaded(one));
        assertTrue(a.containsKey("https://example.com/early.mp3"));
    }

    @Test
    public void mergingAnOldCacheTakesItsItemsAndDeletesItsFile() throws Exception {
        saveMap("old", "https://example.com/old.mp3");
        select("current");
        service.setItemStatus("https://example.com/current.mp3", CacheItem.CacheStatus.READY);
        // Merging loads old, adds its entries to the current map and deletes the old file; LOADED
        // names the merged file.
        service.mergeAndDeleteCache("old");
        assertEquals("old", host.await(BROADCAST + "LOADED").getStringExtra("com.obdeno.emanuel.extra.FILENAME"));
        host.settle();
        assertTrue(service.containsItem("https://example.com/old.mp3"));
        assertTrue(service.containsItem("https://example.com/current.mp3"));
        assertFalse(host.app.getFileStreamPath("old").exists());
        saveMap("old", "https://example.com/old.mp3");
        // A repeated merge must leave no service start queued on the application.
        service.mergeAndDeleteCache("old");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadFinishedUnderAnEarlierCacheIsRecordedInItsFile() throws Exception {
        select("earlier");
        String slow = base + "/slow";
        service.download(slow);
        statuses(slow, "DOWNLOADING");
        // Switching caches while slow is still downloading saves earlier first.
        service.selectCache("later");
        assertEquals("earlier", host.await(BROADCAST + "SAVED").getStringExtra("com.obdeno.emanuel.extra.FILENAME"));
        host.slowRelease.countDown();
        assertEquals(slow, host.await(BROADCAST + "DOWNLOADED").getStringExtra(FROM_URI));
        // The finished download is written into earlier's file, where it began, and is absent from
        // the now selected later cache.
        assertTrue(AudioCacheMap.load(host.app, "earlier").isItemDownloaded(slow));
        assertFalse(service.containsItem(slow));
    }
}
