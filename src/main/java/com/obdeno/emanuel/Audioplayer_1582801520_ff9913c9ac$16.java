package com.obdeno.emanuel;

/**
 * Forwards track info loaded for one item to the player that requested it.
 */
final class Audioplayer_1582801520_ff9913c9ac$16 implements TrackInfoLoader.Callback {
    final AudioItem item;
    final Audioplayer_1582801520_ff9913c9ac player;

    Audioplayer_1582801520_ff9913c9ac$16(Audioplayer_1582801520_ff9913c9ac audioplayer_1582801520_ff9913c9ac, AudioItem audioItem) {
        this.player = audioplayer_1582801520_ff9913c9ac;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        Audioplayer_1582801520_ff9913c9ac.onTrackInfoLoaded(this.player, this.item, trackInfo);
    }

    @Override
    public final void onMessage(String str, int i) {
        // Only message codes -3 and -1 record the text as trackInfoError. All other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.player.trackInfoError = str;
        }
    }
}
