/*
 * Handles a failed track info lookup: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text. The track fields and dialog 2 are not touched.
 */
package com.draderen.aviciialbumoffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be read.
 */
final class Audio472455ErrorRunnable implements Runnable {
    final Audio472455 audio;

    Audio472455ErrorRunnable(Audio472455 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
