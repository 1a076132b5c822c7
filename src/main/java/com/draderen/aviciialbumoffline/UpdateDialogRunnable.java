/*
 * Closes dialog 3, unlocks orientation and resets the activity's item fields from the given audio
 * item, clearing artist, album, year and comment, then shows dialog 2, which is opened only once
 * the fields are set.
 */
package com.draderen.aviciialbumoffline;

final class UpdateDialogRunnable implements Runnable {
	final Audio472459 outer;
	final AudioItem item;

	UpdateDialogRunnable(Audio472459 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.unlockOrientation();
		outer.clearDialogText();

		outer.itemTitle = item.title;
		outer.itemArtist = "";
		outer.itemAlbum = "";
		outer.itemYear = "";
		outer.itemComment = "";
		outer.itemDescription = item.description;
		outer.clearSelectedTrack();
		outer.itemDialogRequested = true;
		outer.showDialog(2);
	}
}
