/*
 * Receives the lookup result and copies its artist, album and genre into the screen's edit fields.
 * It then closes dialog 3 and opens dialog 2.
 */
package com.draderen.aviciialbumoffline;

/**
 * Opens dialog 2 with the fetched track info. A null info blanks artist, album and genre, but
 * title and file name still come from the item.
 */
final class Audio471013TrackInfoCallback implements DialogCallback
{
	final Audio471013 activity;
	final AudioItem item;

	Audio471013TrackInfoCallback(Audio471013 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.activity.removeDialog(3);
		Audio471013.unlockOrientation(this.activity);
		// The title always comes from the item, never from info.
		this.activity.editTitle = this.item.title;
		if (info != null)
		{
			this.activity.editArtist = info.artist;
			this.activity.editAlbum = info.album;
			this.activity.editGenre = info.genre;
		}
		else
		{
			this.activity.editArtist = "";
			this.activity.editAlbum = "";
			this.activity.editGenre = "";
		}
		// The comment starts empty on every path, and the file name always comes from the item.
		this.activity.editComment = "";
		this.activity.editFileName = this.item.fileName;
		Audio471013.prepareToShowTrackInfoDialog(this.activity);
		// Set before dialog 2 is shown.
		this.activity.editPending = true;
		// Cleared after editPending is set and before the dialog opens, so handleDialogResult sees
		// null until a button stores a new title.
		Audio471013.clearDialogText(this.activity);
		this.activity.showDialog(2);
	}
}
