package com.draderen.aviciialbumoffline;

final class Audio472461NoInfoRunnable implements Runnable {

    final /* synthetic */ Audio472461 audio;
    final /* synthetic */ AudioItem item;

    Audio472461NoInfoRunnable(Audio472461 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Used when no track info is available. It shows the same dialog as a successful load,
        // with artist, album and genre left empty.
        this.audio.removeDialog(3);
        Audio472461.access$5300(this.audio);
        Audio472461.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio472461.access$5100(this.audio);
        this.audio.showingInfo = true;
        this.audio.showDialog(2);
    }
}
