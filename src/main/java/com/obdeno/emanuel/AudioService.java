package com.obdeno.emanuel;

/**
 * This app has no playback code: AudioService only holds the playlist the playlist managers hand
 * it.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
