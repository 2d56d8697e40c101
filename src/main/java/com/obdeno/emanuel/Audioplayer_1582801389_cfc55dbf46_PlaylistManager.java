/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping the latest
 * playlist in a static field and writing each phase as a status name to private shared preferences
 * so other components can poll it through the static query methods. LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age. EXPAND rebuilds the current playlist from four
 * string-array resources through Playlist.PlaylistExpander. SAVE writes the current playlist to a
 * file. Every outcome goes out as a local broadcast carrying filename, playlist id or status
 * extras, and CANCEL is acted on in onStartCommand so it can flag the loader or expander while the
 * worker is still busy.
 */
package com.obdeno.emanuel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582801389_cfc55dbf46_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of the service; successful LOAD and EXPAND replace
     * it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; it
     * is never cleared, so any later LOAD or EXPAND handled by the same instance reports a
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Also used for saving, where savePlaylist replaces it with a loader wrapping the playlist;
     * volatile because onStartCommand and onDestroy read it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value given to setStatus and supplies the STATUS extra of the broadcasts.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * An absent key or null preferences give UNKNOWN; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.obdeno.emanuel.Audioplayer_1582801389_cfc55dbf46.PlaylistManager", MODE_PRIVATE);
        return (prefs == null || !prefs.contains("STATUS")) ? status : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as saving here and also as loading in isLoading, so both return true during
     * an expansion.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.obdeno.emanuel.Audioplayer_1582801389_cfc55dbf46.PlaylistManager.";
    }

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist, whereas a LOAD intent without
     * this extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent("com.obdeno.emanuel.Audioplayer_1582801389_cfc55dbf46.PlaylistManager.action.LOAD", null, context, Audioplayer_1582801389_cfc55dbf46_PlaylistManager.class);
        loadIntent.putExtra("com.obdeno.emanuel.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.obdeno.emanuel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    public Audioplayer_1582801389_cfc55dbf46_PlaylistManager() {
        super("Audioplayer_1582801389_cfc55dbf46_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override 
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so no work may send one before onCreate has
        // run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override 
    public void onDestroy() {
        // While saving, the loader is the one writing the file in savePlaylist and is left alone;
        // otherwise a pending or running loader is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach work that
     * onHandleIntent is still doing; the CANCEL intent is still passed to super and later ignored
     * in onHandleIntent.
     */
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.obdeno.emanuel.Audioplayer_1582801389_cfc55dbf46.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override 
    protected void onHandleIntent(Intent intent) {
        // Holds the result of an expansion; stays null for LOAD and SAVE.
        Playlist playlist = null;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.obdeno.emanuel.Audioplayer_1582801389_cfc55dbf46.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.obdeno.emanuel.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit is one day.
                long maxAgeMilliseconds = intent.getLongExtra("com.obdeno.emanuel.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                    // left LOADING when the loader reports failure without throwing.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after loading, so a cancellation overrides a playlist that did load;
                    // an expander left over from an earlier EXPAND in this instance counts too.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.obdeno.emanuel.Audioplayer_1582801389_cfc55dbf46.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // AudioService was told about this playlist inside loadPlaylist, before
                        // the static field is replaced here.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.obdeno.emanuel.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.obdeno.emanuel.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // Reached for a stale or missing file or a failed load; for example a
                        // loader that reports failure leaves the status LOADING, and that name is
                        // what the STATUS extra carries.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.obdeno.emanuel.Audioplayer_1582801389_cfc55dbf46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.obdeno.emanuel.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.obdeno.emanuel.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.obdeno.emanuel.Audioplayer_1582801389_cfc55dbf46.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // Absent extras give id 0 for any of the four arrays.
                    int filesResId = intent.getIntExtra("com.obdeno.emanuel.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.obdeno.emanuel.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.obdeno.emanuel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.obdeno.emanuel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.obdeno.emanuel.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // Only an empty name turns saving off here; a null name still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    if ("".equals(playlistFilename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra("com.obdeno.emanuel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // Catches a CANCEL that arrived before the expander existed, so nothing is
                    // built.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned before the arrays are read so onStartCommand and onDestroy
                            // can cancel it during addTracks; the metadata of the current playlist
                            // is copied onto it.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = current.author;
                            this.expander.artworkUrl = current.artworkUrl;
                            this.expander.description = current.description;
                            this.expander.category = current.category;
                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A null expander means getResources returned null, so playlist is still null
                    // and the ERROR_EXPANDING path below is taken.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified with the expanded playlist. currentPlaylist
                            // is replaced just after.
                            AudioService.onPlaylistExpanded(playlist);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.obdeno.emanuel.Audioplayer_1582801389_cfc55dbf46.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.obdeno.emanuel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                            // Saving comes after the EXPANDED broadcast, so savePlaylist moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, playlistFilename);
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // The expander was cancelled while building, so any built playlist is dropped.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // EXPAND needs a playlist loaded or set beforehand; without one no id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.obdeno.emanuel.Audioplayer_1582801389_cfc55dbf46.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing or empty filename ends in ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.obdeno.emanuel.PlaylistManager.extra.FILENAME"));
            } else if ("com.obdeno.emanuel.Audioplayer_1582801389_cfc55dbf46.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Keeps the field and the stored value in step so getStatus reflects this instance's progress.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences settings = getSharedPreferences("com.obdeno.emanuel.Audioplayer_1582801389_cfc55dbf46.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor e = settings.edit();
            if (e != null) {
                e.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new status is stored once setStatus returns.
                e.commit();
            }
        }
    }

    /**
     * The time is taken before loading, so the age includes the read. With the default one-day
     * limit of 86,400,000 ms, a file stamped 90,000,000 ms earlier gives STALE; a timestamp in the
     * future gives a negative age and also STALE, while a limit of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        try {
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                long playlistAge = currentTimeMillis - this.loader.timestamp;
                if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Input that fails the checks skips SAVING and goes straight to ERROR_SAVING; a save that
     * throws IOException ends the same way.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so a CANCEL arriving during the write can mark it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                this.loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.obdeno.emanuel.Audioplayer_1582801389_cfc55dbf46.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.obdeno.emanuel.PlaylistManager.extra.FILENAME", playlistFilename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * The STATUS extra is always present; filename and playlist id are added only when non-null,
     * so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.obdeno.emanuel.Audioplayer_1582801389_cfc55dbf46.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdeno.emanuel.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.obdeno.emanuel.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.obdeno.emanuel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
