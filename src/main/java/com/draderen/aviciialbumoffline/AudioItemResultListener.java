package com.draderen.aviciialbumoffline;

import android.content.DialogInterface;

final class AudioItemResultListener implements DialogHost.DialogListener {
    final Audio472457 outer;

    final AudioItem item;

    AudioItemResultListener(Audio472457 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DialogResult result) {
        outer.handleDialogResult(item, result);
    }

    /**
     * Only the positive and neutral buttons store the value. They fall through to the same return,
     * and every other button leaves dialogText unchanged.
     */
    @Override
    public final void onClick(String value, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                outer.dialogText = value;
            default:
                return;
        }
    }
}
