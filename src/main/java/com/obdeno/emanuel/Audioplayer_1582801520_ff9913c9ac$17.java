package com.obdeno.emanuel;

final class Audioplayer_1582801520_ff9913c9ac$17 implements TrackMetadataListener {
    final AudioItem item;
    final Audioplayer_1582801520_ff9913c9ac player;

    Audioplayer_1582801520_ff9913c9ac$17(Audioplayer_1582801520_ff9913c9ac audioplayer_1582801520_ff9913c9ac, AudioItem audioItem) {
        this.player = audioplayer_1582801520_ff9913c9ac;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
        this.player.removeDialog(3);
        Audioplayer_1582801520_ff9913c9ac.clearTrackInfo(this.player);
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
        this.player.trackComment = "";
        this.player.trackPath = this.item.path;
        // The fields are pushed to the player before trackInfoShown is set and the dialog is reset
        // and shown.
        Audioplayer_1582801520_ff9913c9ac.updateTrackInfo(this.player);
        this.player.trackInfoShown = true;
        Audioplayer_1582801520_ff9913c9ac.resetTrackInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
