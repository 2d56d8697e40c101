/*
 * Each manager's action prefix comes from its static getActionPrefix; from it the test builds
 * action intents, the broadcast actions Host records, and the name of the preferences file holding
 * the STATUS string. Playlists are saved with Playlist.PlaylistLoader or by the SAVE action, and
 * the tests cover loading by age and failure, expanding from resource arrays, saving, cancelling
 * and the status readers. The current playlist is held statically on the manager and is expected
 * to be the same object as AudioService.playlist, so both are reset before each test.
 */
package com.obdeno.emanuel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs of both playlist managers, each run through the same steps.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one fixed prefix for both managers, unlike actions and broadcasts, which
     * come from each manager's own prefix.
     */
    private static final String EXTRA = "com.obdeno.emanuel.PlaylistManager.extra.";

    /**
     * The {0} name labels each run with its manager class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[]{Audioplayer_1582801389_cfc55dbf46_PlaylistManager.class},
                new Object[]{Audioplayer_1582801520_ff9913c9ac_PlaylistManager.class});
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final Host host;

    public PlaylistManagerTest(Class<? extends Service> manager) {
        this.manager = manager;
        // prefix must be set before host is built, because broadcast() reads it; in the other
        // order every recorded action would begin with null.
        this.prefix = ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
        this.host = new Host(broadcast("ERROR"), broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"));
    }

    /** Calls one of the manager's static methods. */
    private <T> T call(String method, ClassParameter<?>... parameters) {
        // The return type is inferred at the caller, so a wrong expected type fails with a
        // ClassCastException there, not here.
        return ReflectionHelpers.callStaticMethod(manager, method, parameters);
    }

    private Playlist current() {
        return call("getCurrentPlaylist");
    }

    private void setCurrent(Playlist playlist) {
        call("setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private Intent createLoadIntent(String filename) {
        // The parameter types, Context and String, must match the static method's signature for
        // the reflective lookup to find it.
        return call("createLoadIntent", ClassParameter.from(Context.class, host.app), ClassParameter.from(String.class, filename));
    }

    @Before
    public void setUp() {
        // Both static holders are cleared because the tests assert AudioService.playlist is the
        // same object as the manager's current playlist after a load or expand.
        setCurrent(null);
        AudioService.playlist = null;
    }

    private String broadcast(String name) {
        return prefix + "broadcast." + name;
    }

    private Intent action(String name) {
        // An explicit intent naming the manager class and no data URI, so Host.start can find the
        // service class from its component.
        return new Intent(prefix + "action." + name, null, host.app, manager);
    }

    private String storedStatus() {
        // The preferences file is named by the prefix without its last character; for the manager
        // whose broadcasts begin with PlaylistManager.broadcast., that is the prefix up to
        // PlaylistManager, dropping the final dot.
        return host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    private static Playlist playlist() {
        // Every field is filled so the expand and load tests can check that each one carries over.
        Playlist playlist = new Playlist("p1", "Favourites");
        playlist.author = "Ann";
        playlist.artworkUrl = "https://example.com/art.png";
        playlist.description = "Quiet songs";
        playlist.category = "calm";
        playlist.tracks = Arrays.asList(new AudioItem("https://example.com/a.mp3", "A", "First", "audio/mpeg"));
        return playlist;
    }

    /** Saves the playlist, then moves its save time back by the age. */
    private void writePlaylist(String filename, long ageMillis) throws Exception {
        // Editing the saved JSON relies on the file being a JSON object; put replaces timestamp,
        // so an age of 5000 ms sets it five seconds in the past.
        new Playlist.PlaylistLoader(playlist()).save(host.app, filename);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(host.app.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        writeFile(filename, json.toString());
    }

    private void writeFile(String filename, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier contents of the file.
        try (OutputStream out = host.app.openFileOutput(filename, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadsASavedPlaylistOfAnyAge() throws Exception {
        // A file two days old still loads when no MAX_AGE_MILLISECS extra is given, and the stored
        // status becomes FRESH.
        writePlaylist("saved.json", 2 * 24 * 60 * 60 * 1000L);
        host.start(createLoadIntent("saved.json"));
        Intent loaded = host.await(broadcast("PLAYLIST_LOADED"));
        assertEquals("saved.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", storedStatus());
        assertEquals("A", current().tracks.get(0).title);
        assertEquals("Ann", current().author);
        assertSame(current(), AudioService.playlist);
    }

    @Test
    public void aMissingStaleOrBrokenFileIsNotLoaded() throws Exception {
        // One Host serves the whole sequence; await removes each broadcast it returns, so every
        // later await waits for a new one.
        host.start(createLoadIntent("missing.json"));
        assertEquals("NOT_FOUND", host.await(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));

        // A file 5000 ms old against a 1000 ms limit is STALE, while one saved just now against
        // 60000 ms loads.
        writePlaylist("old.json", 5000);
        host.start(createLoadIntent("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L));
        assertEquals("STALE", host.await(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
        writePlaylist("new.json", 0);
        host.start(createLoadIntent("new.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        host.await(broadcast("PLAYLIST_LOADED"));

        // Text that is not valid JSON gives ERROR_LOADING on the PLAYLIST_NOT_LOADED broadcast.
        writeFile("broken.json", "{not a playlist");
        host.start(createLoadIntent("broken.json"));
        assertEquals("ERROR_LOADING", host.await(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));

        // An empty filename also gives ERROR_LOADING, but on the ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED.
        host.start(createLoadIntent(""));
        assertEquals("ERROR_LOADING", host.await(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheArraysAndSavesIt() {
        // EXPAND works on the current playlist, so one is set first; the extras name the four
        // resource arrays, the file to write and that saving follows.
        setCurrent(playlist());
        host.start(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("p1", host.await(broadcast("PLAYLIST_EXPANDED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = current();
        assertSame(expanded, AudioService.playlist);
        // Only the last track is checked field by field, which shows the four arrays were read in
        // step up to their end.
        String[] files = host.app.getResources().getStringArray(R.array.track_files);
        assertEquals(files.length, expanded.tracks.size());
        AudioItem last = expanded.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.path);
        assertEquals(host.app.getResources().getStringArray(R.array.track_titles)[files.length - 1], last.title);
        assertEquals(host.app.getResources().getStringArray(R.array.track_descriptions)[files.length - 1], last.description);
        assertEquals(host.app.getResources().getStringArray(R.array.track_types)[files.length - 1], last.type);
        // The playlist's own fields must carry over unchanged from the playlist that was expanded.
        assertEquals("Favourites", expanded.name);
        assertEquals("Ann", expanded.author);
        assertEquals("https://example.com/art.png", expanded.artworkUrl);
        assertEquals("Quiet songs", expanded.description);
        assertEquals("calm", expanded.category);
        // The save broadcast follows PLAYLIST_EXPANDED, and the stored status is then SAVED rather
        // than FRESH.
        assertEquals("expanded.json", host.await(broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", storedStatus());

        // With no current playlist and no extras, EXPAND fails with ERROR_EXPANDING.
        setCurrent(null);
        host.start(action("EXPAND"));
        assertEquals("ERROR_EXPANDING", host.await(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aSavedPlaylistLoadsInANewService() {
        // SAVE before any playlist is set fails with ERROR_SAVING.
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "mine.json"));
        assertEquals("ERROR_SAVING", host.await(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));

        setCurrent(playlist());
        host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "mine.json"));
        host.await(broadcast("PLAYLIST_SAVED"));
        setCurrent(null);
        // Built directly rather than through Host, so the load runs in a new instance holding none
        // of the first service's state; with the current playlist cleared, the result can only
        // come from mine.json.
        ServiceController<? extends Service> fresh = Robolectric.buildService(manager).create();
        fresh.withIntent(createLoadIntent("mine.json")).startCommand(0, 1);
        host.await(broadcast("PLAYLIST_LOADED"));
        Playlist loaded = current();
        assertEquals("Favourites", loaded.name);
        assertEquals("calm", loaded.category);
        assertEquals("https://example.com/a.mp3", loaded.tracks.get(0).path);
        assertEquals("First", loaded.tracks.get(0).description);
    }

    @Test
    public void aCancelledServiceCancelsItsNextLoadAndExpand() throws Exception {
        writePlaylist("saved.json", 0);
        setCurrent(playlist());
        // One instance built outside Host, so Host's pump never destroys it between the three
        // commands, given start ids 1, 2 and 3.
        ServiceController<? extends Service> service = Robolectric.buildService(manager).create();
        // A CANCEL on start 1 makes both the load on start 2 and the expand on start 3 report
        // cancelled, so the cancel reaches more than one later job.
        service.withIntent(action("CANCEL")).startCommand(0, 1);
        service.withIntent(createLoadIntent("saved.json")).startCommand(0, 2);
        assertEquals("CANCELLED_LOADING", host.await(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
        service.withIntent(action("EXPAND")).startCommand(0, 3);
        assertEquals("CANCELLED_EXPANDING", host.await(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theStatusReadersAnswerFromTheStoredStatus() {
        // Each row pairs a stored STATUS with the expected answers of isLoading, isExpanding and
        // isSaving; EXPANDING makes all three true, SAVING only isSaving.
        String[][] cases = {{"UNKNOWN", "false false false"}, {"LOADING", "true false false"},
                {"EXPANDING", "true true true"}, {"SAVING", "false false true"}, {"FRESH", "false false false"}};
        for (String[] c : cases) {
            // commit writes the status before returning, so the readers see it at once; the status
            // string serves as the assertion message.
            host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", c[0]).commit();
            // The readers are looked up with a ContextWrapper parameter, so the argument is typed
            // as that for the reflective call to match.
            ClassParameter<ContextWrapper> app = ClassParameter.from(ContextWrapper.class, host.app);
            String answers = call("isLoading", app) + " " + call("isExpanding", app) + " " + call("isSaving", app);
            assertEquals(c[0], c[1], answers);
        }
    }
}
