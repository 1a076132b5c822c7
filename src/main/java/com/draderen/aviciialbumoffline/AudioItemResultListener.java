package com.draderen.aviciialbumoffline;

final class AudioItemResultListener implements DialogHost.DialogListener {
    final Audio472457 outer;

    final AudioItem item;

    AudioItemResultListener(Audio472457 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DialogResult audioResult) {
        outer.handleAudioResult(item, audioResult);
    }

    /**
     * Only ids -1 and -3 store the description. They fall through to the same return, and every
     * other id leaves dialogText unchanged.
     */
    @Override
    public final void onClick(String description, int actionId) {
        switch (actionId) {
            case -1:
            case -3:
                outer.dialogText = description;
            case -2:
            case -4:
            default:
                return;
        }
    }
}
