/*
 * Lists the current playlist's tracks in a one-column grid and shows a tapped track's details in
 * an alert dialog. onCreate registers a local-broadcast receiver, then asks the playlist manager
 * service to load playlist.json. A not-loaded reply sets an empty playlist and starts an
 * expand-and-save request built from resource arrays; a loaded or expanded reply hands the tracks
 * to the adapter. A tap opens progress dialog 3 and picks one of three info sources. These end
 * either in dialog 2, whose text updateTrackInfo builds from the track fields, or in a toast.
 */
package com.obdeno.emanuel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: the current playlist's tracks, and the info of a tapped track in dialog 2.
 */
public class Audioplayer_1582801520_ff9913c9ac extends Activity {

    /**
     * The same name is used for loading and for saving after expanding, so the playlist saved on
     * the first run is found on later starts.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";

    /**
     * The last shown track's fields. updateTrackInfo formats them into trackInfoText, which dialog
     * 2 displays.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackPath = "";
    /**
     * Set true just before dialog 2 is shown, and false when its OK button is pressed.
     */
    boolean trackInfoShown;
    /**
     * Cleared on each tap, then set from loader messages with codes -3 or -1.
     */
    String trackInfoError;
    /**
     * Read only when dialog 2 is created, so changing it does not alter a dialog that already
     * exists.
     */
    private String trackInfoText = "";
    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * Shows the playlist once it is loaded or expanded. With no saved playlist (the first run), a
     * new one is expanded from the app's arrays and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action the filter lets through, loaded or expanded, means the manager's
            // current playlist can be shown.
            if (Audioplayer_1582801520_ff9913c9ac_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // The empty playlist is made current before the expand request starts. The request
                // carries only resource ids, the file name and the save flag.
                Audioplayer_1582801520_ff9913c9ac_PlaylistManager.setCurrentPlaylist(new Playlist(getPackageName(), getString(R.string.app_name)));
                startService(new Intent(Audioplayer_1582801520_ff9913c9ac_PlaylistManager.ACTION_EXPAND, null, context, Audioplayer_1582801520_ff9913c9ac_PlaylistManager.class)
                        .putExtra(Audioplayer_1582801520_ff9913c9ac_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                        .putExtra(Audioplayer_1582801520_ff9913c9ac_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                        .putExtra(Audioplayer_1582801520_ff9913c9ac_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                        .putExtra(Audioplayer_1582801520_ff9913c9ac_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                        .putExtra(Audioplayer_1582801520_ff9913c9ac_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                        .putExtra(Audioplayer_1582801520_ff9913c9ac_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                // The adapter gets the playlist's list by reference, not a copy.
                adapter.tracks = Audioplayer_1582801520_ff9913c9ac_PlaylistManager.getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView trackList = findViewById(R.id.track_list);
        // A span count of 1 gives a single column.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(Audioplayer_1582801520_ff9913c9ac_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1582801520_ff9913c9ac_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1582801520_ff9913c9ac_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request starts, so the reply has a receiver
        // waiting.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1582801520_ff9913c9ac_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that onCreate registered, so later playlist broadcasts don't
        // reach a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info text and dialog 3 is the loading spinner. The message is
        // fixed when the dialog is created, which is why callers remove dialog 2 before each
        // showDialog(2).
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> trackInfoShown = false)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading_track_info));
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows dialog 3 while the track's info loads: from the tag of a local file, from the media
     * framework for an http(s) URL, and only the title and path for any other path.
     */
    void showTrackInfo(AudioItem item) {
        // Drops any error from an earlier tap before the new load starts.
        trackInfoError = null;
        showDialog(3);
        // Network URLs are checked first, so an http(s) path never reaches the file check.
        if (URLUtil.isNetworkUrl(item.path)) {
            loadTrackMetadata(item);
        } else if (new File(item.path).isFile()) {
            // The callback holds this activity and the tapped item, so the loader's answer is
            // shown for the right track.
            TrackInfoLoader.load(item.path, new TrackInfoCallback(this, item));
        } else {
            new ShowTitleAndPath(this, item).run();
        }
    }

    private void loadTrackMetadata(AudioItem item) {
        // MediaMetadataRetriever may block on network I/O, so it runs on a new thread. Results go
        // back through runOnUiThread because the fields and dialogs are handled on the UI thread.
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // An empty header map sends no extra request headers.
                retriever.setDataSource(item.path, new HashMap<String, String>());
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // Null only when all three values are missing. If any one is present, text turns
                // the others into empty strings.
                TrackMetadata metadata = (artist == null && album == null && genre == null) ? null
                        : new TrackMetadata(text(artist), text(album), text(genre));
                runOnUiThread(() -> new TrackMetadataHandler(this, item).onMetadata(metadata));
            } catch (RuntimeException e) {
                runOnUiThread(new ShowTrackInfoError(this));
            } finally {
                try {
                    // Released whether or not extraction worked. An IOException from release is
                    // ignored.
                    retriever.release();
                } catch (IOException ignore) {
                }
            }
        }).start();
    }

    /**
     * Maps null to an empty string so the dialog never shows the word null.
     */
    private static String text(String value) {
        return value != null ? value : "";
    }

    /**
     * Shows the track's tag in dialog 2. Without one, tells the user that no info could be had.
     */
    static void onTrackInfoLoaded(Audioplayer_1582801520_ff9913c9ac player, AudioItem item, TrackInfo info) {
        // A null info leads to the toast path, which also closes the spinner.
        if (info == null) {
            new ShowTrackInfoError(player).run();
            return;
        }
        player.removeDialog(3);
        // Clears all the fields and then sets each one, so nothing from an earlier track survives.
        clearTrackInfo(player);
        player.trackTitle = item.title;
        player.trackArtist = text(info.artist);
        player.trackAlbum = text(info.album);
        player.trackGenre = text(info.genre);
        player.trackComment = text(info.comment);
        player.trackPath = item.path;
        // The text is rebuilt, then the old dialog 2 is removed and a new one shown, so the new
        // dialog reads the new text.
        updateTrackInfo(player);
        player.trackInfoShown = true;
        resetTrackInfoDialog(player);
        player.showDialog(2);
    }

    static void clearTrackInfo(Audioplayer_1582801520_ff9913c9ac player) {
        player.trackTitle = "";
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackPath = "";
    }

    /**
     * Puts the track fields into the text of dialog 2.
     */
    static void updateTrackInfo(Audioplayer_1582801520_ff9913c9ac player) {
        // The six fields fill R.string.track_info's placeholders in this order: title, artist,
        // album, genre, comment and path.
        player.trackInfoText = player.getString(R.string.track_info, player.trackTitle, player.trackArtist,
                player.trackAlbum, player.trackGenre, player.trackComment, player.trackPath);
    }

    /**
     * Drops dialog 2, so the next showDialog(2) makes it afresh from the current text.
     */
    static void resetTrackInfoDialog(Audioplayer_1582801520_ff9913c9ac player) {
        // Without this, showDialog(2) would reuse the cached dialog and its old message.
        player.removeDialog(2);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Starts empty so the list has no rows until the playlist arrives.
         */
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem track = tracks.get(position);
            ((TextView) holder.itemView).setText(track.title);
            // Set on every bind because views are recycled; each listener captures the track at
            // this position.
            holder.itemView.setOnClickListener(view -> showTrackInfo(track));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Forwards track info loaded for one item to the player that requested it.
     */
    static final class TrackInfoCallback implements TrackInfoLoader.Callback {
        final AudioItem item;
        final Audioplayer_1582801520_ff9913c9ac player;

        TrackInfoCallback(Audioplayer_1582801520_ff9913c9ac player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo trackInfo) {
            // Passes a null trackInfo through as well, and onTrackInfoLoaded turns it into the
            // toast.
            onTrackInfoLoaded(this.player, this.item, trackInfo);
        }

        @Override
        public final void onMessage(String message, int code) {
            // Only message codes -3 and -1 record the text as trackInfoError. All other codes are
            // ignored.
            if (code == -3 || code == -1) {
                this.player.trackInfoError = message;
            }
        }
    }

    static final class TrackMetadataHandler implements TrackMetadataListener {
        final AudioItem item;
        final Audioplayer_1582801520_ff9913c9ac player;

        TrackMetadataHandler(Audioplayer_1582801520_ff9913c9ac player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
            this.player.removeDialog(3);
            clearTrackInfo(this.player);
            this.player.trackTitle = this.item.title;
            // Null metadata leaves the artist, album and genre empty instead of keeping the previous
            // track's values.
            if (metadata != null) {
                this.player.trackArtist = metadata.artist;
                this.player.trackAlbum = metadata.album;
                this.player.trackGenre = metadata.genre;
            } else {
                this.player.trackArtist = "";
                this.player.trackAlbum = "";
                this.player.trackGenre = "";
            }
            // The retriever is not asked for a comment, so this field is always empty on this
            // path.
            this.player.trackComment = "";
            this.player.trackPath = this.item.path;
            // The fields are pushed to the player before trackInfoShown is set and the dialog is reset
            // and shown.
            updateTrackInfo(this.player);
            this.player.trackInfoShown = true;
            resetTrackInfoDialog(this.player);
            this.player.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and path. Every other field is empty.
     */
    static final class ShowTitleAndPath implements Runnable {
        final AudioItem item;
        final Audioplayer_1582801520_ff9913c9ac player;

        ShowTitleAndPath(Audioplayer_1582801520_ff9913c9ac player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            this.player.removeDialog(3);
            // Clears and resets first, so no field from an earlier track carries over.
            clearTrackInfo(this.player);
            // Removing dialog 2 before the text is rebuilt still works, because the text is read
            // only when showDialog(2) creates the dialog again.
            resetTrackInfoDialog(this.player);
            this.player.trackTitle = this.item.title;
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
            this.player.trackGenre = "";
            this.player.trackComment = "";
            this.player.trackPath = this.item.path;
            updateTrackInfo(this.player);
            this.player.trackInfoShown = true;
            this.player.showDialog(2);
        }
    }

    /**
     * Closes the spinner and shows a long toast, leaving the track fields and any dialog 2 as they
     * were.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audioplayer_1582801520_ff9913c9ac player;

        ShowTrackInfoError(Audioplayer_1582801520_ff9913c9ac player) {
            this.player = player;
        }

        @Override
        public final void run() {
            this.player.removeDialog(3);
            // Dialog 3 is removed first so the toast is not hidden behind it.
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
