/*
 * Holds the artist, album, genre and comment taken from a track's tag, each fixed once
 * constructed.
 */
package com.obdeno.emanuel;

/**
 * What a track's tag says of it.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;
    final String comment;

    TrackInfo(String artist, String album, String genre, String comment) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.comment = comment;
    }
}
