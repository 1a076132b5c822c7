/*
 * Receives the finished track info lookup. It releases the orientation, copies artist, album and
 * genre into the screen's info fields and opens dialog 2 for the captured item.
 */
package com.draderen.aviciialbumoffline;

final class Audio472461TrackInfoCallback implements DialogCallback {

    final Audio472461 audio;
    final AudioItem item;

    Audio472461TrackInfoCallback(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.audio.removeDialog(3);
        // The orientation is released together with the removal of dialog 3, before any field
        // changes.
        Audio472461.unlockOrientation(this.audio);
        this.audio.infoTitle = this.item.title;
        // When info is null, artist, album and genre are set to empty strings, so no values from
        // an earlier track stay in place.
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        // The comment is always cleared; the title and description come from the item, not from
        // the loaded info.
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        // Removing dialog 2 after all fields are assigned makes showDialog(2) rebuild it from
        // these values.
        Audio472461.prepareToShowTrackInfoDialog(this.audio);
        // The flag is set before dialog 2 is shown.
        this.audio.showingInfo = true;
        // Cleared after the flag is set and right before showing, so handleDialogResult sees null
        // until a button stores a new title.
        Audio472461.clearDialogText(this.audio);
        this.audio.showDialog(2);
    }
}
