package com.obdeno.emanuel;

/**
 * Shows dialog 2 with only the item's title and path. Every other field is empty.
 */
final class Audioplayer_1582801520_ff9913c9ac$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1582801520_ff9913c9ac player;

    Audioplayer_1582801520_ff9913c9ac$18(Audioplayer_1582801520_ff9913c9ac audioplayer_1582801520_ff9913c9ac, AudioItem audioItem) {
        this.player = audioplayer_1582801520_ff9913c9ac;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Clears and resets first, so no field from an earlier track carries over.
        Audioplayer_1582801520_ff9913c9ac.clearTrackInfo(this.player);
        Audioplayer_1582801520_ff9913c9ac.resetTrackInfoDialog(this.player);
        this.player.trackTitle = this.item.title;
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackGenre = "";
        this.player.trackComment = "";
        this.player.trackPath = this.item.path;
        Audioplayer_1582801520_ff9913c9ac.updateTrackInfo(this.player);
        this.player.trackInfoShown = true;
        this.player.showDialog(2);
    }
}
