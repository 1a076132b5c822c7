/*
 * Connects AudioScreen to Audio472457_PlaylistManager and keeps the six info fields for dialog 2.
 * The factory methods give this screen to AudioItemResultListener, TrackInfoDialogCallback,
 * ShowTrackInfoRunnable and TrackInfoErrorRunnable, together with the item where one applies.
 * Because the helpers here are instance methods, those classes call them on the screen directly.
 * getDialogValues returns the info fields, and handleDialogResult passes dialogText with the
 * result to applyTitle.
 */
package com.draderen.aviciialbumoffline;

import android.content.Intent;

/**
 * The playlist of Audio472457_PlaylistManager.
 */
public class Audio472457 extends AudioScreen {
    /** Kept by AudioItemResultListener from dialog 2's positive button: the track's new title. */
    String dialogText;
    /** Dialog 2's fields, filled by TrackInfoDialogCallback and ShowTrackInfoRunnable. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;

    public Audio472457() {
        // Supplies AudioScreen with the manager class, its action prefix, an extras name prefix
        // and this screen's resource ids.
        super(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(),
                "com.example.aviciialbumoffline.PlaylistManager.extra.",
                R.string.audio472457_title, R.drawable.audio472457_artwork,
                R.array.audio472457_files, R.array.audio472457_titles,
                R.array.audio472457_descriptions, R.array.audio472457_track_types);
    }

    void handleDialogResult(AudioItem item, DialogResult result) {
        // dialogText is read at call time, so the last stored value is applied to the item.
        applyTitle(item, result, dialogText);
    }

    /** Dialog 3, the progress dialog, is gone, and with it its hold on the orientation. */
    void cancelProgressDialog() {
        releaseOrientation();
    }

    /** Drops the last dialog 2, so showDialog(2) builds it anew from the info fields. */
    void prepareToShowTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Does exactly what cancelProgressDialog does: both only call releaseOrientation.
     */
    void resetToCurrentOrientation() {
        releaseOrientation();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String[] getDialogValues() {
        // Year fills the fourth slot; the array is built fresh from the fields on every call.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
    }

    @Override
    DialogHost.DialogListener createDialogListener(AudioItem item) {
        // A separate listener for each item keeps the result tied to the item that opened the
        // dialog.
        return new AudioItemResultListener(this, item);
    }

    @Override
    DialogCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }
}
