package com.draderen.aviciialbumoffline;

/**
 * Forwards dialog results for the item captured at construction.
 */
final class Audio472461DialogListener implements DialogHost.DialogListener {

    final /* synthetic */ Audio472461 audio;
    final /* synthetic */ AudioItem item;

    Audio472461DialogListener(Audio472461 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DialogResult result) {
        Audio472461.access$3300(this.audio, this.item, result);
    }

    @Override
    public final void onClick(String s, int skipCode) {
        // Only skip codes -3 and -1 store the message; any other code is ignored.
        switch (skipCode) {
            case -3:
            case -1:
                this.audio.failureMessage = s;
                return;
        }
    }
}
