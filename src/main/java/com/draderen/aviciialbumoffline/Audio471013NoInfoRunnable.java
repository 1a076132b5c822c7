/*
 * Runs when no track info can be read for the item, and still opens dialog 2 so the track can be
 * edited.
 */
package com.draderen.aviciialbumoffline;

/**
 * Opens dialog 2 with only the item's title and file name. Artist, album, genre and comment are
 * blank.
 */
final class Audio471013NoInfoRunnable implements Runnable
{
	final Audio471013 activity;
	final AudioItem item;

	Audio471013NoInfoRunnable(Audio471013 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Audio471013.unlockOrientation(this.activity);
		Audio471013.clearDialogText(this.activity);
		// Title and file name come from the item, and the other four fields are blanked so no
		// earlier track's values show.
		this.activity.editTitle = this.item.title;
		this.activity.editArtist = "";
		this.activity.editAlbum = "";
		this.activity.editGenre = "";
		this.activity.editComment = "";
		this.activity.editFileName = this.item.fileName;
		// Dialog 2 is removed only after every field is set, so showDialog(2) rebuilds it from
		// these values.
		Audio471013.prepareToShowTrackInfoDialog(this.activity);
		this.activity.editPending = true;
		this.activity.showDialog(2);
	}
}
