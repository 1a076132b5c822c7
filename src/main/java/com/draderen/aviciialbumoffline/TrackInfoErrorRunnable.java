/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the outer
 * activity.
 */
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
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
