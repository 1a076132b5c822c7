/*
 * Connects AudioScreen to Audio472459_PlaylistManager and nests the lookup callback and the error
 * runnable. When a lookup ends, TrackInfoDialogCallback removes dialog 3, releases the orientation
 * and fills the item fields. It then sets itemDialogRequested, clears dialogText and shows dialog
 * 2, which reads its values through getDialogValues. On failure, TrackInfoErrorRunnable only
 * removes dialog 3 and shows a toast. AudioResultListener and UpdateDialogRunnable are each given
 * this screen and the item.
 */
package com.draderen.aviciialbumoffline;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist of Audio472459_PlaylistManager.
 */
public class Audio472459 extends AudioScreen {
	/** Kept by AudioResultListener from dialog 2's positive button: the track's new title. */
	String dialogText;
	/** Dialog 2's fields, filled by TrackInfoDialogCallback and UpdateDialogRunnable. */
	String itemTitle;
	String itemArtist;
	String itemAlbum;
	String itemYear;
	String itemComment;
	String itemDescription;
	boolean itemDialogRequested;

	public Audio472459() {
		// getPrefix fills the argument that the other screens fill with getActionPrefix; the rest
		// are the extras name prefix and this screen's resource ids.
		super(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getPrefix(),
				"com.example.aviciialbumoffline.PlaylistManager.extra.",
				R.string.audio472459_title, R.drawable.audio472459_artwork,
				R.array.audio472459_files, R.array.audio472459_titles,
				R.array.audio472459_descriptions, R.array.audio472459_track_types);
	}

	void handleDialogResult(AudioItem item, DialogResult result) {
		// Reads dialogText when called, so after clearDialogText the title is null until a new
		// value is stored.
		applyTitle(item, result, dialogText);
	}

	void unlockOrientation() {
		releaseOrientation();
	}

	/** Drops the dialog 2 of the track selected before, so showDialog(2) builds it anew. */
	void clearSelectedTrack() {
		removeDialog(2);
	}

	/** Clears the title kept from an earlier dialog 2. */
	void clearDialogText() {
		dialogText = null;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472459_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String[] getDialogValues() {
		// Built from the current item fields on each call, with year in the fourth slot.
		return new String[] {itemTitle, itemArtist, itemAlbum, itemYear, itemComment, itemDescription};
	}

	@Override
	DialogHost.DialogListener createDialogListener(AudioItem item) {
		// A new listener per item keeps the result bound to the item that opened the dialog.
		return new AudioResultListener(this, item);
	}

	@Override
	DialogCallback createTrackInfoCallback(AudioItem item) {
		return new TrackInfoDialogCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item) {
		return new UpdateDialogRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new TrackInfoErrorRunnable(this);
	}

	/**
	 * Holds the screen in outer, because a static nested class has no implicit reference to its
	 * enclosing instance.
	 */
	static final class TrackInfoDialogCallback implements DialogCallback {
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

			// The title always comes from the item, never from the result.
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
			// The comment is blank on every path, and the description always comes from the item.
			outer.itemComment = "";
			outer.itemDescription = item.description;
			// clearSelectedTrack removes dialog 2, so the next showDialog(2) builds it from the
			// fields set just above.
			outer.clearSelectedTrack();
			outer.itemDialogRequested = true;
			// Cleared after the flag is set and before showing, so handleDialogResult gets null
			// until a new title is stored.
			outer.clearDialogText();
			outer.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and reports the failure with a long toast. No item dialog opens.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio472459 outer;

		TrackInfoErrorRunnable(Audio472459 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			// Only dialog 3 is removed; the item fields and itemDialogRequested keep their earlier
			// values.
			outer.removeDialog(3);
			Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
			).show();
		}
	}
}
