package com.draderen.aviciialbumoffline;

final class TrackInfoDialogCallback implements DialogCallback {
	final Audio472459 outer;
	final AudioItem item;

	TrackInfoDialogCallback(Audio472459 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
		TrackInfo trackInfo
	) {
		// Dialog 3 is removed and orientation unlocked before dialog 2 is shown.
		outer.removeDialog(3);
		outer.unlockOrientation();

		outer.itemTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year rather than
		// values left from an earlier item.
		if(trackInfo != null) {
			outer.itemArtist = trackInfo.artist;
			outer.itemAlbum = trackInfo.album;
			outer.itemYear = trackInfo.year;
		}
		else {
			outer.itemArtist = "";
			outer.itemAlbum = "";
			outer.itemYear = "";
		}
		outer.itemComment = "";
		outer.itemDescription = item.description;
		outer.clearSelectedTrack();
		outer.itemDialogRequested = true;
		outer.resetDialogFlags();
		outer.showDialog(2);
	}
}
