/*
 * Passes dialog 2's result for one captured item to Audio472455.handleDialogResult. For the
 * positive and neutral buttons only, it stores the clicked value in the screen's selectedValue,
 * where that call reads it.
 */
package com.draderen.aviciialbumoffline;

import android.app.AlertDialog;

/**
 * Dialog listener tied to one screen and one item. Results go to Audio472455.handleDialogResult,
 * and choices update selectedValue.
 */
final class Audio472455DialogListener implements DialogHost.DialogListener {
    final Audio472455 audio;
    final AudioItem item;

    /**
     * The item is fixed here, so this listener always reports on the same track.
     */
    Audio472455DialogListener(Audio472455 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DialogResult result) {
        Audio472455.handleDialogResult(this.audio, this.item, result);
    }

    // The value is kept only for the positive and neutral buttons
    @Override
    public final void onClick(String value, int which) {
        // The button ids are all negative, so no list index can match a case.
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE /* -1 */:
                // Replaces whatever an earlier click left; the neutral case below does the same.
                this.audio.selectedValue = value;
                return;
            // The negative button leaves any earlier selectedValue in place.
            case AlertDialog.BUTTON_NEGATIVE /* -2 */:
                return;
            case AlertDialog.BUTTON_NEUTRAL /* -3 */:
                this.audio.selectedValue = value;
                return;
            // Any other which value, such as a list index of 0 or more, is ignored.
            default:
                return;
        }
    }
}
