package com.draderen.aviciialbumoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio472457 outer;

    TrackInfoErrorRunnable(Audio472457 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
