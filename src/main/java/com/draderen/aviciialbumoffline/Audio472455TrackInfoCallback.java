/*
 * Turns a finished lookup into an open dialog 2. It removes dialog 3, releases the orientation,
 * and copies title, artist and album from the result into the screen's track fields. It then
 * refreshes the views and shows the dialog.
 */
package com.draderen.aviciialbumoffline;

/**
 * Called when a track info lookup ends. It fills the edit fields from the result and opens dialog
 * 2.
 */
final class Audio472455TrackInfoCallback implements DialogCallback {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455TrackInfoCallback(Audio472455 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed rather than dismissed, so it is built again the next time it is
        // shown.
        this.audio.removeDialog(3);
        Audio472455.dismissTrackInfoLookup(this.audio);
        // The path always comes from the item, even when trackInfo is null.
        this.audio.trackPath = this.item.fileName;
        // Here the title comes from the lookup result, not from the item; a null result blanks
        // title, artist and album.
        if (trackInfo != null) {
            this.audio.trackTitle = trackInfo.title;
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
        } else {
            this.audio.trackTitle = "";
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
        }
        // The comment always starts empty, whether or not info was found.
        this.audio.trackComment = "";
        // The description is always the item's own.
        this.audio.trackDescription = this.item.description;
        // Every track field is assigned before applyTrackFields runs.
        Audio472455.applyTrackFields(this.audio);
        // Set before refreshTrackViews and showDialog, so both run with the flag already true.
        this.audio.editingTrackInfo = true;
        Audio472455.refreshTrackViews(this.audio);
        this.audio.showDialog(2);
    }
}
