package com.draderen.aviciialbumoffline;

import android.widget.Toast;

final class Audio472461ErrorRunnable implements Runnable {

    final /* synthetic */ Audio472461 audio;

    Audio472461ErrorRunnable(Audio472461 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
