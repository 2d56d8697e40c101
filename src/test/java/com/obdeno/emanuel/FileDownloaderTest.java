/*
 * Tests FileDownloader under Robolectric against a local HTTP server, through the broadcasts it
 * sends. A good transfer gives DOWNLOADING, PROGRESS and DOWNLOADED; bad parameters, HTTP failures
 * or refused MIME types give ERROR; a matching cancel gives CANCELLED. A CANCEL intent carries a
 * URI and a TIMESTAMP, which are matched against the running request, and the /slow path stalls in
 * mid-transfer so a cancel can arrive while it runs. The last test checks a ProgressReporter's
 * chunk size directly.
 */
package com.obdeno.emanuel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.obdeno.emanuel.FileDownloader.broadcast.";
    /**
     * Every downloader broadcast action the tests await or look for in host.actions().
     */
    private final Host host = new Host(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED", PREFIX + "ERROR", PREFIX + "CANCELLED");
    private final Map<String, byte[]> files = new HashMap<>();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Leaves an extra out when its argument is null, which the invalid-parameters test relies on.
     */
    private Intent download(String fromUri, String toPath) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        if (fromUri != null) {
            intent.putExtra("com.obdeno.emanuel.extra.FROM_URI", fromUri);
        }
        if (toPath != null) {
            intent.putExtra("com.obdeno.emanuel.extra.TO_PATH", toPath);
        }
        return intent;
    }

    @Test
    public void downloadsTwoFilesWithProgressAndTheRequestsExtras() throws Exception {
        files.put("one.mp3", new byte[]{1, 2, 3});
        files.put("two.mp3", new byte[]{4, 5});
        String base = host.serve("audio/mpeg", files);
        File dir = host.app.getCacheDir();
        for (String name : new String[]{"one.mp3", "two.mp3"}) {
            File target = new File(dir, "got-" + name);
            // The marker extra shows that each broadcast copies the request's own extras.
            host.start(download(base + "/" + name, target.getPath()).putExtra("marker", name));
            assertEquals(name, host.await(PREFIX + "DOWNLOADING").getStringExtra("marker"));
            // For a file of 3 or 2 bytes, the single PROGRESS already reports the whole length as
            // both done and total.
            Intent progress = host.await(PREFIX + "PROGRESS");
            assertEquals(files.get(name).length, progress.getLongExtra("com.obdeno.emanuel.extra.PROGRESS_BYTES", -1));
            assertEquals(files.get(name).length, progress.getLongExtra("com.obdeno.emanuel.extra.TOTAL_BYTES", -1));
            assertEquals(name, progress.getStringExtra("marker"));
            Intent downloaded = host.await(PREFIX + "DOWNLOADED");
            assertEquals(name, downloaded.getStringExtra("marker"));
            // TO_PATH is reported as an absolute path.
            assertEquals(target.getAbsolutePath(), downloaded.getStringExtra("com.obdeno.emanuel.extra.TO_PATH"));
            assertArrayEquals(files.get(name), Files.readAllBytes(target.toPath()));
        }
    }

    @Test
    public void aFolderGetsTheFileNameOfTheUri() throws Exception {
        files.put("song.mp3", new byte[]{7});
        String base = host.serve("audio/mpeg", files);
        File dir = new File(host.app.getCacheDir(), "music");
        dir.mkdirs();
        // When TO_PATH is a directory, the file is named after the URI's last segment: here
        // song.mp3 from /a/song.mp3.
        host.start(download(base + "/a/song.mp3", dir.getPath()));
        assertEquals(new File(dir, "song.mp3").getAbsolutePath(),
                host.await(PREFIX + "DOWNLOADED").getStringExtra("com.obdeno.emanuel.extra.TO_PATH"));
    }

    @Test
    public void anExistingFileIsNotFetchedAgainWithOverwriteOff() throws Exception {
        files.put("kept.mp3", new byte[]{9});
        String base = host.serve("audio/mpeg", files);
        File target = new File(host.app.getCacheDir(), "kept.mp3");
        Files.write(target.toPath(), new byte[]{1, 1});
        // With OVERWRITE false, an existing target counts as done: DOWNLOADED names it, the server
        // records no request for the path, and the old two bytes remain.
        host.start(download(base + "/kept.mp3", target.getPath()).putExtra("com.obdeno.emanuel.extra.OVERWRITE", false));
        assertEquals(target.getAbsolutePath(), host.await(PREFIX + "DOWNLOADED").getStringExtra("com.obdeno.emanuel.extra.TO_PATH"));
        assertEquals(null, host.requests.get("/kept.mp3"));
        assertArrayEquals(new byte[]{1, 1}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aMissingFileOrAnUnacceptableTypeIsAnErrorAndLeavesNoFile() throws Exception {
        files.put("page.html", new byte[]{'<', 'p', '>'});
        String base = host.serve("text/html; charset=utf-8", files);
        File target = new File(host.app.getCacheDir(), "got");
        // A 404 is an error whose message contains the code, and the target is never created.
        host.start(download(base + "/missing.mp3", target.getPath()));
        assertTrue(host.await(PREFIX + "ERROR").getStringExtra("com.obdeno.emanuel.extra.ERROR_MESSAGE").contains("404"));
        assertFalse(target.exists());
        Intent refused = download(base + "/page.html", target.getPath());
        // The server sends text/html with a charset parameter, yet listing plain text/html is
        // enough to refuse it.
        refused.putStringArrayListExtra("com.obdeno.emanuel.extra.UNACCEPTABLE_MIME_TYPES", new java.util.ArrayList<>(java.util.Arrays.asList("text/html")));
        host.start(refused);
        assertTrue(host.await(PREFIX + "ERROR").getStringExtra("com.obdeno.emanuel.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(target.exists());
        // Neither failure ever sent DOWNLOADED.
        assertFalse(host.actions().contains(PREFIX + "DOWNLOADED"));
    }

    @Test
    public void aMissingUriOrPathIsAnInvalidParametersError() {
        // A request without FROM_URI, or without TO_PATH, fails with exactly the message Invalid
        // parameters.
        host.start(download(null, "/tmp/x"));
        assertEquals("Invalid parameters", host.await(PREFIX + "ERROR").getStringExtra("com.obdeno.emanuel.extra.ERROR_MESSAGE"));
        host.start(download("http://127.0.0.1:1/x", null));
        assertEquals("Invalid parameters", host.await(PREFIX + "ERROR").getStringExtra("com.obdeno.emanuel.extra.ERROR_MESSAGE"));
    }

    private Intent cancel(String fromUri, long timestamp) {
        // A cancel names the URI and the TIMESTAMP it applies to; the two tests below show how
        // each is matched against the running request.
        return new Intent("com.obdeno.emanuel.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra("com.obdeno.emanuel.extra.FROM_URI", fromUri).putExtra("com.obdeno.emanuel.extra.TIMESTAMP", timestamp);
    }

    /** Starts a download at TIMESTAMP 1000 that stalls after its first progress, into the target. */
    private String startSlow(File target) throws Exception {
        String slow = host.serve("audio/mpeg", files) + "/slow";
        // TIMESTAMP 1000 is the value that later cancels are compared with, and awaiting the first
        // PROGRESS means the transfer has started.
        host.start(download(slow, target.getPath()).putExtra("com.obdeno.emanuel.extra.TIMESTAMP", 1000L));
        host.await(PREFIX + "PROGRESS");
        return slow;
    }

    @Test
    public void aCancelWithNoUriStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        File target = new File(host.app.getCacheDir(), "slow.mp3");
        String slow = startSlow(target);
        // A null URI with timestamp 0 still cancels the running request, and CANCELLED reports the
        // running URI.
        host.start(cancel(null, 0L));
        assertEquals(slow, host.await(PREFIX + "CANCELLED").getStringExtra("com.obdeno.emanuel.extra.FROM_URI"));
        host.slowRelease.countDown();
        // Releasing the stalled response yields a second CANCELLED, and the partial file is
        // removed.
        host.await(PREFIX + "CANCELLED");
        host.settle();
        assertFalse(target.exists());
        assertFalse(host.actions().contains(PREFIX + "DOWNLOADED"));
    }

    @Test
    public void aCancelOlderThanTheRunningRequestOrForAnotherUriIsIgnored() throws Exception {
        File target = new File(host.app.getCacheDir(), "slow.mp3");
        String slow = startSlow(target);
        // Timestamp 900 is older than the running request's 1000, and the next cancel names
        // another URI at the same timestamp; neither cancel stops the download.
        host.start(cancel(slow, 900L));
        host.start(cancel(slow + "/other", 1000L));
        host.slowRelease.countDown();
        host.await(PREFIX + "DOWNLOADED");
        host.settle();
        // The full file arrives: 5 * 1024 * 1024 = 5,242,880 bytes.
        assertEquals(5 * 1024 * 1024, target.length());
        assertFalse(host.actions().contains(PREFIX + "CANCELLED"));
        assertFalse(host.actions().contains(PREFIX + "ERROR"));
    }

    @Test
    public void theProgressChunkIsFivePercentButAtLeastTwoMebibytes() {
        // ProgressReporter is an inner class, so creating it needs a FileDownloader instance.
        FileDownloader.ProgressReporter reporter = new FileDownloader().new ProgressReporter("u", new Intent());
        reporter.setTotalBytes(100_000_000);
        // 5% of 100,000,000 is 5,000,000, which is above the 2 MiB floor of 2,097,152.
        assertEquals(5_000_000, reporter.getChunkSize());
        reporter.setTotalBytes(0);
        // With a total of 0, 5% is 0, so the floor of 2 * 1024 * 1024 applies.
        assertEquals(2 * 1024 * 1024, reporter.getChunkSize());
    }
}
