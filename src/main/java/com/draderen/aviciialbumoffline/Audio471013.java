/*
 * Connects the shared AudioScreen behaviour to Audio471013_PlaylistManager's playlist and to this
 * screen's resources. It also holds the state behind the track info dialog. When a lookup ends,
 * Audio471013TrackInfoCallback or Audio471013NoInfoRunnable fills the six edit fields, sets
 * editPending and shows dialog 2, which receives those fields through getDialogValues. The
 * per-item listener stores the typed value in dialogText, and handleDialogResult passes that value
 * with the result to applyTitle.
 */
package com.draderen.aviciialbumoffline;

import android.content.Intent;

/**
 * The launcher screen: the playlist of Audio471013_PlaylistManager.
 */
public class Audio471013 extends AudioScreen
{
	/** Kept by Audio471013DialogListener from dialog 2's positive button: the track's new title. */
	String dialogText;
	/** Dialog 2's fields, filled by Audio471013TrackInfoCallback and Audio471013NoInfoRunnable. */
	String editTitle;
	String editArtist;
	String editAlbum;
	String editGenre;
	String editComment;
	String editFileName;
	boolean editPending;

	public Audio471013()
	{
		// Passes the manager class, its action prefix, an extras name prefix and this screen's
		// string, drawable and array ids to AudioScreen.
		super(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(),
				"com.draderen.aviciialbumoffline.PlaylistManager.extra.",
				R.string.audio471013_title, R.drawable.audio471013_artwork,
				R.array.audio471013_files, R.array.audio471013_titles,
				R.array.audio471013_descriptions, R.array.audio471013_track_types);
	}

	/**
	 * dialogText is read when the result arrives, so whatever the last kept click stored is what
	 * applyTitle gets, or null after clearDialogText.
	 */
	static void handleDialogResult(Audio471013 activity, AudioItem item, DialogResult result)
	{
		activity.applyTitle(item, result, activity.dialogText);
	}

	/** Dialog 3 is gone, so the orientation is free again. */
	static void unlockOrientation(Audio471013 activity)
	{
		activity.releaseOrientation();
	}

	/** Drops the last dialog 2, so showDialog(2) builds it anew from the edit fields. */
	static void prepareToShowTrackInfoDialog(Audio471013 activity)
	{
		activity.removeDialog(2);
	}

	/** Clears the title kept from an earlier dialog 2. */
	static void clearDialogText(Audio471013 activity)
	{
		activity.dialogText = null;
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio471013_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String[] getDialogValues()
	{
		// A new array is built from the current fields on each call, so values assigned just
		// before showDialog(2) are the ones returned.
		return new String[] { editTitle, editArtist, editAlbum, editGenre, editComment, editFileName };
	}

	@Override
	DialogHost.DialogListener createDialogListener(AudioItem item)
	{
		// One listener per item keeps each result tied to the item whose dialog produced it.
		return new Audio471013DialogListener(this, item);
	}

	@Override
	DialogCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audio471013TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item)
	{
		return new Audio471013NoInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable()
	{
		return new Audio471013ErrorRunnable(this);
	}
}
