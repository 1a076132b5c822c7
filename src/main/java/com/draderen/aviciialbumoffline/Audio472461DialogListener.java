/*
 * Passes dialog 2's result for the item captured at construction to
 * Audio472461.handleDialogResult. A neutral or positive click stores the entered value in the
 * screen's dialogText, where that call reads it.
 */
package com.draderen.aviciialbumoffline;

import android.content.DialogInterface;

/**
 * Forwards dialog results for the item captured at construction.
 */
final class Audio472461DialogListener implements DialogHost.DialogListener {

    final Audio472461 audio;
    final AudioItem item;

    Audio472461DialogListener(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DialogResult result) {
        Audio472461.handleDialogResult(this.audio, this.item, result);
    }

    @Override
    public final void onClick(String value, int which) {
        // Only the neutral and positive buttons store the value; any other is ignored.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                // Overwrites any value that an earlier click stored.
                this.audio.dialogText = value;
                return;
        }
    }
}
