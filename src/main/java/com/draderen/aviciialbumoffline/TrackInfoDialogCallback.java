/*
 * Fills the track-info fields from the returned TrackInfo and the item, then removes dialog 3,
 * cancels the progress dialog and shows dialog 2. Unlike ShowTrackInfoRunnable, it resets the
 * orientation after setting the fields.
 */
package com.draderen.aviciialbumoffline;

final class TrackInfoDialogCallback implements DialogCallback {
    final Audio472457 outer;

    final AudioItem item;

    TrackInfoDialogCallback(Audio472457 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.cancelProgressDialog();
        outer.infoTitle = item.title;
        // A null TrackInfo falls back to empty strings, so the dialog still opens with the item's
        // title and description.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.prepareToShowTrackInfoDialog();
        outer.trackInfoShown = true;
        outer.resetToCurrentOrientation();
        outer.showDialog(2);
    }
}
