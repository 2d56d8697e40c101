package com.obdeno.emanuel;

import android.widget.Toast;

final class Audioplayer_1582801520_ff9913c9ac$19 implements Runnable {
    final Audioplayer_1582801520_ff9913c9ac player;

    Audioplayer_1582801520_ff9913c9ac$19(Audioplayer_1582801520_ff9913c9ac audioplayer_1582801520_ff9913c9ac) {
        this.player = audioplayer_1582801520_ff9913c9ac;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not
        // hidden behind it.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
