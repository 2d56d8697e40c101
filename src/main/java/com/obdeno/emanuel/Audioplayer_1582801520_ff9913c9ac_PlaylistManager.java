/*
 * Runs playlist commands one intent at a time on an IntentService worker thread: it loads a
 * playlist from a file, expands the current playlist with tracks from resource string arrays, and
 * saves a playlist to a file. Results go out as local broadcasts. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * poll progress through readStatus, isLoading, isExpanding and isSaving even when no instance is
 * alive. The loaded or expanded playlist is kept in a static field that expand and save commands
 * read, so expanding needs an earlier successful load or setCurrentPlaylist call. A cancel intent
 * is caught in onStartCommand on the main thread; it flags the running loader or expander and
 * stops the service.
 */
package com.obdeno.emanuel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1582801520_ff9913c9ac_PlaylistManager extends IntentService {
    /**
     * Volatile because onHandleIntent replaces it on the worker thread while onStartCommand and
     * onDestroy read and flag it on the main thread; savePlaylist also reuses this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last written to shared preferences; its name is copied into the error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true by a cancel intent, so it stays set for the rest of this instance's
     * life and makes later load and expand commands in the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with the other classes that
     * call getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    /**
     * IntentService uses the string passed to super to name its worker thread.
     */
    public Audioplayer_1582801520_ff9913c9ac_PlaylistManager() {
        super(Audioplayer_1582801520_ff9913c9ac_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no age limit, so the file is accepted
     * whatever its timestamp. This overrides the one-day default that onHandleIntent applies when
     * the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582801520_ff9913c9ac_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file, unless the file is older than maxAgeMillis.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null for a stale, missing, unreadable, cancelled or failed load. Only the
        // success path sets FRESH and tells AudioService. If the loader reports cancelled or
        // failed without throwing, the status stays LOADING from the caller.
        Playlist newPlaylist = null;
        // Stored in the field before loading so that a cancel intent or onDestroy can flag it
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before the load, so the time spent reading the file does not count
            // toward the file's age.
            long startTimestamp = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = startTimestamp - loader.timestamp;
                // A max age of 0 or less skips the check. With the one-day limit of 86,400,000 ms,
                // a start of 100,000,000 and a file timestamp of 10,000,000 give an age of
                // 90,000,000, which is too old, so the status is STALE. A negative age means the
                // file is stamped in the future, and that is stale too.
                if (maxAgeMillis > 0) {
                    if (age < 0L || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return newPlaylist;
                    }
                }

                newPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent makes it current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(newPlaylist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * Reads the last status any instance wrote, so it stays valid after the service is destroyed.
     * A missing key gives UNKNOWN. The stored string is always an enum name written by saveStatus,
     * which lets valueOf parse it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (null == sp || !sp.contains(SHARED_PREF_KEY_STATUS)) return result;
        final String strStatus = sp.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(strStatus);
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may be
        // followed by a save.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this in-process manager, so only receivers in the same app
        // process see them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If an async loader is running, cancel it
        //
        if (status != PlaylistStatus.SAVING) {
            // Skipped while status is SAVING, so a loader that is busy writing a file is not
            // flagged. Cancelling means setting the loader's state directly.
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Action and broadcast strings are built from this prefix. Extra keys use their own literal
     * prefix, so receivers must match each string exactly.
     */
    public static String getActionPrefix() {
        return "com.obdeno.emanuel.Audioplayer_1582801520_ff9913c9ac.PlaylistManager.";
    }

    /**
     * The default maximum age of a playlist file, in milliseconds.
     * If a playlist file is older than this, it is reported as stale.
     * Currently set at 1 day.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Shared preferences
     */
    private static final String SHARED_PREF_NAME = "com.obdeno.emanuel.Audioplayer_1582801520_ff9913c9ac.PlaylistManager";
    /**
     * The single key that holds the status inside the SHARED_PREF_NAME preferences file.
     */
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    // Actions

    /**
     * Load a playlist from stored file
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Expand the entries of the current Playlist from resource arrays
     */
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Save a playlist to stored file
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Cancel a pending action
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";


    // Extras (input)

    /**
     * The file name
     */
    static final String EXTRA_FILENAME = "com.obdeno.emanuel.PlaylistManager.extra.FILENAME";

    /**
     * The maximum age of the playlist file we're willing to accept, in milliseconds
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obdeno.emanuel.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ID of the music files array
     */
    static final String EXTRA_FILES_RES_ID = "com.obdeno.emanuel.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource ID of the music track titles array
     */
    static final String EXTRA_TITLES_RES_ID = "com.obdeno.emanuel.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource ID of the music track descriptions array
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obdeno.emanuel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of the music track types array
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.obdeno.emanuel.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The ID of the Playlist concerned.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.obdeno.emanuel.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Whether to save the expanded playlist, after expanding it
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obdeno.emanuel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // Extras (output)

    /**
     * The STATUS of the operation
     */
    private static final String EXTRA_STATUS = "com.obdeno.emanuel.PlaylistManager.extra.STATUS";


    // Broadcasts

    /**
     * Error broadcast
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Broadcast sent after loading playlist from file
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent *instead of* BROADCAST_PLAYLIST_LOADED if local playlist not available.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent after expanding playlist
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent after saving playlist to file
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    //
    // Command handling
    //
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so pollers see loading from the very start
                // of the command.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day. Intents from createLoadIntent always carry
                // 0, which means no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename ends the command with ERROR_LOADING and an error
                // broadcast that has no filename extra.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load playlist
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // If cancelled before completion, send error intent
                //
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If a current Playlist was loaded, send PLAYLIST_LOADED intent
                //
                if (null != playlist) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Made current before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    Audioplayer_1582801520_ff9913c9ac_PlaylistManager.setCurrentPlaylist(playlist);

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return;
                }

                // If there is no current playlist, send PLAYLIST_NOT_LOADED
                //
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart. It is still LOADING if the loader failed without throwing.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return;
                }

            }

            // Expand a playlist
            //
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the Playlist to expand
                final Playlist currentPlaylist = Audioplayer_1582801520_ff9913c9ac_PlaylistManager.getCurrentPlaylist();
                // Expanding needs a current playlist, set by an earlier load or by
                // setCurrentPlaylist.
                if (null == currentPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Held in a local so the cancellation and error broadcasts below can name the
                // playlist.
                final String currentPlaylistId = currentPlaylist.id;

                // All four IDs are needed: getStringArray throws Resources.NotFoundException for
                // an ID that does not exist, such as the default 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off whatever the extra says. A null filename with
                // the extra true still gives true, and savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }

                else {
                    final Resources resources = getResources();
                    if (null != resources) {
                        // Stored in the field so a cancel intent can stop it. It copies the name,
                        // id and metadata from the current playlist and takes its tracks from the
                        // four arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        // Update the desired parts of the Playlist's structure
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.author = currentPlaylist.author;
                        expander.artworkUrl = currentPlaylist.artworkUrl;
                        expander.description = currentPlaylist.description;
                        expander.category = currentPlaylist.category;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // If cancelled during expansion, report the cancellation
                //
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                // If expansion succeeded without being cancelled, send out notification
                //
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist before the static field is replaced
                    // and before the broadcast.
                    AudioService.onPlaylistExpanded(expanded);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // It is replaced before the broadcast so receivers get the expanded
                    // playlist, as AudioService already has.
                    Audioplayer_1582801520_ff9913c9ac_PlaylistManager.setCurrentPlaylist(expanded);

                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    localBroadcastManager.sendBroadcast(broadcast);

                    // The save runs on the same worker thread after the broadcast, so the status
                    // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }

                } else {
                    // The expanded playlist is null here when getResources returned null or the
                    // builder produced nothing.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }

            // Save a playlist
            //
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the static current playlist, not one passed in the intent. With none
                // loaded, savePlaylist reports ERROR_SAVING.
                final Playlist currentPlaylist = Audioplayer_1582801520_ff9913c9ac_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }

        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
        // and no file is written.
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field now wraps the playlist being saved. onDestroy leaves it alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(SHARED_PREF_KEY_STATUS, newStatus);
    }

    //
    // Stored preferences
    //

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (null == sp) return;
        final SharedPreferences.Editor editor = sp.edit();
        if (null == editor) return;
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call that follows sees the new value. All
        // setStatus calls run on the worker thread, which keeps this blocking write off the main
        // thread.
        editor.commit();
    }

    //
    // Cancellation
    //

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy. The cancel intent is still passed to super and queued,
        // but onHandleIntent has no branch for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service triggers onDestroy, which flags any loader or expander that is
            // still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //
    // Broadcast messages
    //

    private void broadcastError(String filename, String playlistId) {
        // Carries the current status name, so receivers can tell which stage failed. The filename
        // and playlist id are added only when they are non-null.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell which file was written from the filename extra.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Reads the static playlist shared by all instances, which load and expand set and which
     * expand and save read.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
