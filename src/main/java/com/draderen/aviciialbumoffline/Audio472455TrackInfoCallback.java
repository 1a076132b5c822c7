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
        Audio472455 target = this.audio;
        target.trackPath = this.item.fileName;
        if (trackInfo != null) {
            target = this.audio;
            target.trackTitle = trackInfo.title;
            target = this.audio;
            target.trackArtist = trackInfo.artist;
            target = this.audio;
            target.trackAlbum = trackInfo.album;
        } else {
            target = this.audio;
            target.trackTitle = "";
            target = this.audio;
            target.trackArtist = "";
            target = this.audio;
            target.trackAlbum = "";
        }
        target = this.audio;
        // The comment always starts empty, whether or not info was found.
        target.trackComment = "";
        target = this.audio;
        target.trackDescription = this.item.description;
        // Every track field is assigned before applyTrackFields runs.
        Audio472455.applyTrackFields(this.audio);
        this.audio.editingTrackInfo = true;
        Audio472455.refreshTrackViews(this.audio);
        this.audio.showDialog(2);
    }
}
