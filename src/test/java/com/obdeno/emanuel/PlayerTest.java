/*
 * Drives the Audioplayer_1582801520_ff9913c9ac activity through Host, which starts the services it
 * asks for, runs the main looper and records its PlaylistManager broadcasts. Each test launches
 * the activity from the package's launch intent and waits for the track list to show rows, often
 * after saving a playlist file for it to load. Tapping a row shows dialog 3, a progress dialog,
 * then either dialog 2 with the formatted track info or a toast; local files are read for their
 * tags, and URLs through a media retriever whose shadow the tests seed per URL. The last tests
 * check the list's adapter on destroy and how ColumnGridLayoutManager picks its span count.
 */
package com.obdeno.emanuel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String PREFIX = "com.obdeno.emanuel.Audioplayer_1582801520_ff9913c9ac.PlaylistManager.broadcast.";
    /**
     * Host records only these four actions, and await removes each one it returns, so a test can
     * wait for the same action again after a relaunch.
     */
    private final Host host = new Host(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_NOT_LOADED",
            PREFIX + "PLAYLIST_EXPANDED", PREFIX + "PLAYLIST_SAVED");
    private ActivityController<Audioplayer_1582801520_ff9913c9ac> controller;

    @Before
    public void setUp() {
        // The manager's current playlist is set through a static method, so it is cleared before
        // each test; otherwise launch could find a playlist left from an earlier test.
        Audioplayer_1582801520_ff9913c9ac_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the player as the launcher would, and waits for its list to fill. */
    private Audioplayer_1582801520_ff9913c9ac launch() {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // Fails if the manifest's launcher entry names another activity, since the intent is
        // resolved from the package rather than built by hand.
        assertEquals(Audioplayer_1582801520_ff9913c9ac.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, which only queue the services; until then pumps
        // Host, starting them and running the main looper, until rows appear or ten seconds pass.
        controller = Robolectric.buildActivity(Audioplayer_1582801520_ff9913c9ac.class, launch).setup();
        host.until(() -> trackList().getChildCount() > 0);
        return controller.get();
    }

    private RecyclerView trackList() {
        return controller.get().findViewById(R.id.track_list);
    }

    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        // getChildCount counts rows laid out, not adapter items, and each row is cast to TextView,
        // so a row of another view type would fail here.
        for (int i = 0; i < trackList().getChildCount(); i++) {
            titles.add(((TextView) trackList().getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Starts the player with a saved playlist of the tracks, and taps the first. */
    private Audioplayer_1582801520_ff9913c9ac tap(AudioItem... tracks) throws Exception {
        Playlist playlist = new Playlist("p", "P");
        playlist.tracks = Arrays.asList(tracks);
        // Saved before launch under the player's own PLAYLIST_FILENAME so the launch loads these
        // tracks; child 0 is then the first track passed in.
        new Playlist.PlaylistLoader(playlist).save(host.app, Audioplayer_1582801520_ff9913c9ac.PLAYLIST_FILENAME);
        Audioplayer_1582801520_ff9913c9ac player = launch();
        trackList().getChildAt(0).performClick();
        return player;
    }

    /** The text of dialog 2, once it shows. Dialog 3 is gone by then. */
    private String shownInfo() {
        // Waits instead of reading at once, because the info only shows after Host has pumped the
        // work the tap starts.
        host.until(() -> shadowOf(controller.get()).getDialogById(2) != null);
        AlertDialog dialog = (AlertDialog) shadowOf(controller.get()).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(controller.get()).getDialogById(3));
        return shadowOf(dialog).getMessage().toString();
    }

    private String info(String title, String artist, String album, String genre, String comment, String path) {
        // Formats R.string.track_info with the six values in this order, so an empty field still
        // keeps its place in the text.
        return host.app.getString(R.string.track_info, title, artist, album, genre, comment, path);
    }

    /** MPEG audio frames: 128 kbit/s at 44.1 kHz, silent. */
    private File mp3(String name) throws Exception {
        // Twenty frames of 417 bytes, each with the same four header bytes and zeros after, give a
        // file with audio frames but no tag.
        File file = new File(host.app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 20; i++) {
                byte[] frame = new byte[417];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                frame[3] = (byte) 0x44;
                out.write(frame);
            }
        }
        return file;
    }

    private void waitForToast() {
        host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // Besides the toast text, the progress dialog 3 must be gone, so a failed lookup still
        // closes it.
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    @Test
    public void theFirstStartExpandsAndSavesThePlaylistAndTheNextLoadsIt() {
        // The expected titles come straight from the track_titles array, so the first launch, with
        // no saved file, must show the resource tracks in order.
        List<String> titles = Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles));
        launch();
        assertEquals(titles, shownTitles());
        // Awaiting the save before destroying the activity makes sure the file exists for the
        // second launch.
        host.await(PREFIX + "PLAYLIST_SAVED");
        controller.pause().stop().destroy();

        // Clearing the current playlist forces the second launch to read the saved file, shown by
        // PLAYLIST_LOADED, rather than reuse the one in memory.
        Audioplayer_1582801520_ff9913c9ac_PlaylistManager.setCurrentPlaylist(null);
        launch();
        host.await(PREFIX + "PLAYLIST_LOADED");
        assertEquals(titles, shownTitles());
    }

    @Test
    public void aTaggedLocalFileShowsItsTag() throws Exception {
        Mp3File untagged = new Mp3File(mp3("plain.mp3"));
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("Ann");
        tag.setAlbum("Quiet");
        tag.setGenreDescription("Jazz");
        tag.setComment("Live take");
        // The tag sets artist, album, genre and comment but no title, so the shown title comes
        // from the AudioItem; save writes the tagged copy under a new name.
        untagged.setId3v2Tag(tag);
        String path = new File(host.app.getCacheDir(), "tagged.mp3").getPath();
        untagged.save(path);
        Audioplayer_1582801520_ff9913c9ac player = tap(new AudioItem(path, "Evening", "", "audio/mpeg"));
        // Checked right after the click, with no pumping in between, so the progress dialog must
        // show at once.
        assertTrue(shadowOf(player).getDialogById(3) instanceof ProgressDialog);
        assertEquals(info("Evening", "Ann", "Quiet", "Jazz", "Live take", path), shownInfo());
    }

    @Test
    public void aLocalFileWithoutATagGivesTheToast() throws Exception {
        Audioplayer_1582801520_ff9913c9ac player = tap(new AudioItem(mp3("plain.mp3").getPath(), "Plain", "", "audio/mpeg"));
        waitForToast();
        // trackInfoError is read from the player directly: the user sees only the generic toast,
        // while the field keeps the tag error.
        assertTrue(player.trackInfoError.startsWith("No ID3 tag"));
    }

    @Test
    public void anHttpUrlShowsWhatTheMediaFrameworkReadsAfterAnotherTrack() throws Exception {
        String url = "http://127.0.0.1:9/song.mp3";
        // The shadow returns these values for this data source, the URL with an empty header map.
        DataSource source = DataSource.toDataSource(url, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Blues");
        // The rtsp track is tapped first and shows only its title and path, since no metadata is
        // registered for it.
        tap(new AudioItem("rtsp://127.0.0.1:9/live", "Live", "", "audio/mpeg"), new AudioItem(url, "Song", "", "audio/mpeg"));
        assertEquals(info("Live", "", "", "", "", "rtsp://127.0.0.1:9/live"), shownInfo());
        trackList().getChildAt(1).performClick();
        // Waits on trackArtist because dialog 2 is already showing from the first track, so
        // shownInfo alone could read the old text; no comment key is seeded, so that field stays
        // empty.
        host.until(() -> "Bo".equals(controller.get().trackArtist));
        assertEquals(info("Song", "Bo", "Night", "Blues", "", url), shownInfo());
    }

    @Test
    public void anHttpUrlThatCannotBeOpenedGivesTheToast() throws Exception {
        String url = "https://127.0.0.1:9/gone.mp3";
        // The shadow throws when the player sets this URL as a source, which must end in the toast
        // rather than dialog 2.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()), new IllegalArgumentException("unreachable"));
        tap(new AudioItem(url, "Gone", "", "audio/mpeg"));
        waitForToast();
    }

    @Test
    public void theTrackListDropsItsAdapterWhenTheScreenCloses() {
        launch();
        // The list is held before destroy so its adapter can still be checked once the activity is
        // gone.
        RecyclerView trackList = trackList();
        controller.pause().stop().destroy();
        assertNull(trackList.getAdapter());
    }

    /** A list of the given width, laid out on a screen, with the manager set before or after that. */
    private int columns(int width, boolean managerFirst) {
        // A plain Activity hosts the list, so only ColumnGridLayoutManager and
        // DetachingRecyclerView decide the count, not the player's layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        // With managerFirst the manager is set before the list has a width; otherwise it arrives
        // after the list was laid out at that width and must still work out its count.
        if (managerFirst) {
            list.setLayoutManager(manager);
        }
        activity.setContentView(list, new FrameLayout.LayoutParams(width, 100));
        // settle pumps twenty times with short sleeps so the layout passes finish before the count
        // is read.
        host.settle();
        if (!managerFirst) {
            list.setLayoutManager(manager);
        }
        int count = manager.getSpanCount();
        // Detaching and reattaching the list three times must leave the span count unchanged.
        for (int i = 0; i < 3; i++) {
            activity.setContentView(new FrameLayout(activity));
            activity.setContentView(list);
            assertEquals(count, manager.getSpanCount());
        }
        return count;
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void adaptiveColumnsComeNearestTheGridWidth() {
        // Under sw600dp, a list 1000 pixels wide gets 3 columns and one 2000 pixels wide gets 5,
        // whether the manager was set before or after layout.
        assertEquals(3, columns(1000, false));
        assertEquals(5, columns(2000, false));
        assertEquals(5, columns(2000, true));
    }

    @Test
    public void withoutAdaptiveColumnsTheCountStays() {
        // Under the default qualifiers the count stays at the 3 given to the constructor, even
        // 2000 pixels wide.
        assertEquals(3, columns(2000, false));
    }
}
