/*
 * Holds a playlist and two ways to produce one. PlaylistLoader writes a playlist to a private app
 * file, or reads one back, as one JSON object holding a save timestamp, the six text fields and a
 * tracks array. PlaylistExpander assembles a playlist from parallel string arrays. Each helper
 * keeps a volatile state that moves from PENDING to RUNNING and then to FINISHED, FAILED or
 * CANCELLED, and callers poll it through the is... methods.
 */
package com.obdeno.emanuel;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with four descriptive fields.
 */
final class Playlist {
    final String id;
    final String name;
    String author = "";
    String artworkUrl = "";
    String description = "";
    String category = "";
    /**
     * This is a shared immutable empty list until it is replaced; load and build assign new
     * ArrayLists rather than adding to it.
     */
    List<AudioItem> tracks = Collections.emptyList();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from the app's private file, or writes one to it, as JSON together with the
     * time it was saved.
     */
    static final class PlaylistLoader {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        long timestamp;
        /**
         * Set by the constructor that save needs, or by a successful load; it stays null after the
         * no-argument constructor until a load succeeds.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when the file can't be read or is not a playlist.
         */
        void load(Context context, String filename) throws IOException {
            // The state is RUNNING for the whole read, and every failure path below sets FAILED
            // before rethrowing, so a caller never sees RUNNING after an exception.
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies the file in 8 KiB blocks until read() returns -1, so the whole file is in
                // memory before parsing starts.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decodes as UTF-8, which matches the bytes that save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Every key is required: a missing or wrong-typed field throws JSONException,
                // which the catch below turns into an IOException naming the file.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                loaded.author = json.getString("author");
                loaded.artworkUrl = json.getString("artworkUrl");
                loaded.description = json.getString("description");
                loaded.category = json.getString("category");
                JSONArray tracks = json.getJSONArray("tracks");
                loaded.tracks = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.getString("path"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                // The timestamp and the playlist are assigned only after every track has parsed,
                // so a failed load leaves both as they were.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException e) {
                state = State.FAILED;
                // Keeps the JSON error as the cause; a FileNotFoundException, being an
                // IOException, passes through the next catch unchanged.
                throw new IOException(filename + " is not a playlist", e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A CANCELLED state written by another thread during the read stays in place instead
            // of becoming FINISHED.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("path", track.path).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The field takes the same value that goes into the file, so a later load of this
                // file restores exactly this timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("author", playlist.author).put("artworkUrl", playlist.artworkUrl)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // Unlike load, save sets FINISHED here without checking for CANCELLED.
            state = State.FINISHED;
        }
    }

    /**
     * Builds a copy of a playlist with its tracks made from resource arrays, one track per file.
     */
    static final class PlaylistExpander {
        private final String id;
        private final String name;
        String author;
        String artworkUrl;
        String description;
        String category;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Reuses the loader's State values; volatile, so a cancel() from another thread stops a
         * running addTracks loop.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; later calls, or calls after cancel()
            // or build(), leave the state as it is.
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            // The files array sets the track count, and cancellation is checked before each track,
            // so a cancel in mid-loop keeps the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            return this;
        }

        /**
         * Shorter title, description or type arrays yield empty strings: with 3 files and 2
         * titles, the third track's title is "".
         */
        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * @return The expanded playlist, or <code>null</code> once cancelled.
         */
        Playlist build() {
            // Checked first, so a cancelled expander never produces a playlist or reaches
            // FINISHED.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            playlist.description = description;
            playlist.category = category;
            // Copies the list so that later addTracks calls on this expander leave an already
            // built playlist unchanged.
            playlist.tracks = new ArrayList<>(tracks);
            state = PlaylistLoader.State.FINISHED;
            return playlist;
        }
    }
}
