/*
 * Opens dialog 2 for an item whose track info could not be read, filling in only what the item
 * itself provides.
 */
package com.draderen.aviciialbumoffline;

final class Audio472461NoInfoRunnable implements Runnable {

    final Audio472461 audio;
    final AudioItem item;

    Audio472461NoInfoRunnable(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info is available. It shows the same dialog as a successful load,
        // with artist, album and genre left empty.
        this.audio.removeDialog(3);
        Audio472461.unlockOrientation(this.audio);
        Audio472461.clearDialogText(this.audio);
        // Title and description come from the item; the comment is blanked too.
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        // Dialog 2 is removed after the fields are set, so showDialog(2) rebuilds it with these
        // values.
        Audio472461.prepareToShowTrackInfoDialog(this.audio);
        // Unlike the lookup callback, dialogText is cleared earlier here, before the fields,
        // rather than just before showing.
        this.audio.showingInfo = true;
        this.audio.showDialog(2);
    }
}
