/*
 * Connects AudioScreen to Audio472455_PlaylistManager and holds the track fields shown by dialog
 * 2. When a lookup ends, Audio472455TrackInfoCallback or Audio472455NoInfoRunnable sets those
 * fields, sets editingTrackInfo, calls refreshTrackViews and shows dialog 2, which receives the
 * values through getDialogValues. The per-item listener stores a clicked value in selectedValue,
 * and handleDialogResult passes it to applyTitle. No method here resets selectedValue, so it keeps
 * its last stored value across items.
 */
package com.draderen.aviciialbumoffline;

import android.content.Intent;

/**
 * The playlist of Audio472455_PlaylistManager.
 */
public class Audio472455 extends AudioScreen {
    /** Kept by Audio472455DialogListener from dialog 2's positive button: the track's new title. */
    String selectedValue;
    /** Dialog 2's fields, filled by Audio472455TrackInfoCallback and Audio472455NoInfoRunnable. */
    String trackPath;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackDescription;
    boolean editingTrackInfo;

    public Audio472455() {
        // Gives AudioScreen the manager class, its action prefix, an extras name prefix and this
        // screen's resource ids.
        super(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(),
                "com.draderen.aviciialbumoffline.PlaylistManager.extra.",
                R.string.audio472455_title, R.drawable.audio472455_artwork,
                R.array.audio472455_files, R.array.audio472455_titles,
                R.array.audio472455_descriptions, R.array.audio472455_track_types);
    }

    static void handleDialogResult(Audio472455 audio, AudioItem item, DialogResult result) {
        // selectedValue is read when the result arrives, so it is whatever the most recent
        // positive or neutral click stored.
        audio.applyTitle(item, result, audio.selectedValue);
    }

    /** Dialog 3 is gone, so the orientation is free again. */
    static void dismissTrackInfoLookup(Audio472455 audio) {
        audio.releaseOrientation();
    }

    /** Drops the last dialog 2, so showDialog(2) builds it anew from the track fields. */
    static void applyTrackFields(Audio472455 audio) {
        audio.removeDialog(2);
    }

    static void refreshTrackViews(Audio472455 audio) {
        // Both the lookup callback and the no-info runnable call this, but at different points
        // relative to filling the track fields.
        audio.refreshTracks();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String[] getDialogValues() {
        // Title comes first and path last, so the array order differs from the field declaration
        // order; it is rebuilt from the current fields on each call.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackComment, trackDescription, trackPath};
    }

    @Override
    DialogHost.DialogListener createDialogListener(AudioItem item) {
        // Each item gets its own listener, so results go to the item that opened the dialog.
        return new Audio472455DialogListener(this, item);
    }

    @Override
    DialogCallback createTrackInfoCallback(AudioItem item) {
        return new Audio472455TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio472455NoInfoRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio472455ErrorRunnable(this);
    }
}
