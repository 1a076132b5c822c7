/*
 * Fills the outer activity's track-info fields from the item alone and blanks artist, album, year
 * and comment. It then removes dialog 3 and the progress dialog, sets trackInfoShown and shows
 * dialog 2.
 */
package com.draderen.aviciialbumoffline;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio472457 outer;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio472457 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelProgressDialog();
        outer.resetToCurrentOrientation();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.prepareToShowTrackInfoDialog();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
