package com.draderen.aviciialbumoffline;

/**
 * Opens dialog 2 with only the item's title and file name. Artist, album, genre and comment are
 * blank.
 */
final class Audio472452NoInfoRunnable implements Runnable
{
	final Audio472452 this$0;
	final AudioItem val$item;

	Audio472452NoInfoRunnable(Audio472452 activity, AudioItem item)
	{
	 this.this$0 = activity;
	 this.val$item = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audio472452.access$5300(this.this$0);
		Audio472452.access$5500(this.this$0);
		this.this$0.editTitle = this.val$item.title;
		this.this$0.editArtist = "";
		this.this$0.editAlbum = "";
		this.this$0.editGenre = "";
		this.this$0.editComment = "";
		this.this$0.editFileName = this.val$item.fileName;
		Audio472452.access$5100(this.this$0);
		this.this$0.editPending = true;
		this.this$0.showDialog(2);
	}
}
