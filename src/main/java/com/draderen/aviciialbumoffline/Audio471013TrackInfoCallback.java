package com.draderen.aviciialbumoffline;

/**
 * Opens dialog 2 with the fetched track info. A null info blanks artist, album and genre, but
 * title and file name still come from the item.
 */
final class Audio471013TrackInfoCallback implements DialogCallback
{
	final Audio471013 this$0;
	final AudioItem val$item;

	Audio471013TrackInfoCallback(Audio471013 activity, AudioItem item)
	{
	 this.this$0 = activity;
	 this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.this$0.removeDialog(3);
		Audio471013.access$5300(this.this$0);
		this.this$0.editTitle = this.val$item.title;
		if (info != null)
		{
			this.this$0.editArtist = info.artist;
			this.this$0.editAlbum = info.album;
			this.this$0.editGenre = info.genre;
		}
		else
		{
			this.this$0.editArtist = "";
			this.this$0.editAlbum = "";
			this.this$0.editGenre = "";
		}
		this.this$0.editComment = "";
		this.this$0.editFileName = this.val$item.fileName;
		Audio471013.access$5100(this.this$0);
		// Set before dialog 2 is shown.
		this.this$0.editPending = true;
		Audio471013.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
