/*
 * Runs when the lookup returns nothing for the item, and opens dialog 2 with only the item's path
 * and description filled in.
 */
package com.draderen.aviciialbumoffline;

/**
 * This sets up the same blank edit state as a null lookup result. Here, though, refreshTrackViews
 * runs before the fields and editingTrackInfo are set.
 */
final class Audio472455NoInfoRunnable implements Runnable {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455NoInfoRunnable(Audio472455 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio472455.dismissTrackInfoLookup(this.audio);
        // The views are refreshed before the fields below are assigned, the reverse of the order
        // in Audio472455TrackInfoCallback.
        Audio472455.refreshTrackViews(this.audio);
        // Path and description come from the item, while title, artist, album and comment are
        // blanked.
        this.audio.trackPath = this.item.fileName;
        this.audio.trackTitle = "";
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        // Dialog 2 is removed after every field is assigned, so showDialog(2) rebuilds it from
        // these values.
        Audio472455.applyTrackFields(this.audio);
        // Set just before the dialog is shown and after refreshTrackViews has run.
        this.audio.editingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
