/*
 * Used when no track info exists for the item. It still opens dialog 2, with only what the item
 * itself provides.
 */
package com.draderen.aviciialbumoffline;

/**
 * Opens dialog 2 with only the item's title and file name. Artist, album, genre and comment are
 * blank.
 */
final class Audio472452NoInfoRunnable implements Runnable
{
	final Audio472452 activity;
	final AudioItem item;

	Audio472452NoInfoRunnable(Audio472452 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Audio472452.unlockOrientation(this.activity);
		Audio472452.clearDialogText(this.activity);
		// Title and file name come from the item, and the other fields are blanked so nothing from
		// an earlier track remains.
		this.activity.editTitle = this.item.title;
		this.activity.editArtist = "";
		this.activity.editAlbum = "";
		this.activity.editGenre = "";
		this.activity.editComment = "";
		this.activity.editFileName = this.item.fileName;
		// Removing dialog 2 after the fields are set makes showDialog(2) rebuild it from these
		// values.
		Audio472452.prepareToShowTrackInfoDialog(this.activity);
		this.activity.editPending = true;
		this.activity.showDialog(2);
	}
}
