/*
 * Connects AudioScreen to Audio472461_PlaylistManager, using its loaded-playlist accessors, and
 * keeps the info fields for dialog 2. Audio472461TrackInfoCallback or Audio472461NoInfoRunnable
 * fills those fields, sets showingInfo, clears dialogText and shows dialog 2, which receives them
 * through getDialogValues. The listener made for each item stores the typed value in dialogText,
 * and handleDialogResult passes it to applyTitle.
 */
package com.draderen.aviciialbumoffline;

import android.content.Intent;

/**
 * The playlist of Audio472461_PlaylistManager.
 */
public class Audio472461 extends AudioScreen {

    /** Kept by Audio472461DialogListener from dialog 2's positive button: the track's new title. */
    String dialogText;
    /** Dialog 2's fields, filled by Audio472461TrackInfoCallback and Audio472461NoInfoRunnable. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showingInfo;

    public Audio472461() {
        // Passes the manager class, its action prefix, an extras name prefix and this screen's
        // resource ids to AudioScreen.
        super(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(),
                "com.example.aviciialbumoffline.PlaylistManager.extra.",
                R.string.audio472461_title, R.drawable.audio472461_artwork,
                R.array.audio472461_files, R.array.audio472461_titles,
                R.array.audio472461_descriptions, R.array.audio472461_track_types);
    }

    static void handleDialogResult(Audio472461 audio, AudioItem item, DialogResult result) {
        // dialogText is read when the result arrives, so it holds the last kept click's value, or
        // null after clearDialogText.
        audio.applyTitle(item, result, audio.dialogText);
    }

    /** Dialog 3 is gone, so the orientation is free again. */
    static void unlockOrientation(Audio472461 audio) {
        audio.releaseOrientation();
    }

    /** Drops the last dialog 2, so showDialog(2) builds it anew from the info fields. */
    static void prepareToShowTrackInfoDialog(Audio472461 audio) {
        audio.removeDialog(2);
    }

    /** Clears the title kept from an earlier dialog 2. */
    static void clearDialogText(Audio472461 audio) {
        audio.dialogText = null;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // This manager names its accessors getLoadedPlaylist and setLoadedPlaylist; the two
        // overrides simply delegate to them.
        return Audio472461_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String[] getDialogValues() {
        // A new array is built from the current info fields each time, in the order title, artist,
        // album, genre, comment, description.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
    }

    @Override
    DialogHost.DialogListener createDialogListener(AudioItem item) {
        // Each item gets its own listener, so results apply to the item that opened the dialog.
        return new Audio472461DialogListener(this, item);
    }

    @Override
    DialogCallback createTrackInfoCallback(AudioItem item) {
        return new Audio472461TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio472461NoInfoRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio472461ErrorRunnable(this);
    }
}
