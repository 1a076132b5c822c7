/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long error toast. The info
 * fields and dialog 2 are not touched.
 */
package com.draderen.aviciialbumoffline;

import android.widget.Toast;

final class Audio472461ErrorRunnable implements Runnable {

    final Audio472461 audio;

    Audio472461ErrorRunnable(Audio472461 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
