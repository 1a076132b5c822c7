/*
 * Connects AudioScreen to Audio472452_PlaylistManager's playlist and to this screen's resources,
 * and keeps the state of the track info dialog. Audio472452TrackInfoCallback or
 * Audio472452NoInfoRunnable fills the six edit fields, sets editPending and shows dialog 2. Dialog
 * 2 then receives those fields through getDialogValues. The listener made for each item stores the
 * typed value in dialogText, and handleDialogResult passes it with the result to applyTitle.
 */
package com.draderen.aviciialbumoffline;

import android.content.Intent;

/**
 * The playlist of Audio472452_PlaylistManager.
 */
public class Audio472452 extends AudioScreen
{
	/** Kept by Audio472452DialogListener from dialog 2's positive button: the track's new title. */
	String dialogText;
	/** Dialog 2's fields, filled by Audio472452TrackInfoCallback and Audio472452NoInfoRunnable. */
	String editTitle;
	String editArtist;
	String editAlbum;
	String editGenre;
	String editComment;
	String editFileName;
	boolean editPending;

	public Audio472452()
	{
		// Hands the manager class, its action prefix, an extras name prefix and this screen's
		// resource ids to AudioScreen.
		super(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getActionPrefix(),
				"com.example.aviciialbumoffline.PlaylistManager.extra.",
				R.string.audio472452_title, R.drawable.audio472452_artwork,
				R.array.audio472452_files, R.array.audio472452_titles,
				R.array.audio472452_descriptions, R.array.audio472452_track_types);
	}

	static void handleDialogResult(Audio472452 activity, AudioItem item, DialogResult result)
	{
		// Reads dialogText at call time, so the value from the last kept click is used, or null
		// once clearDialogText has run.
		activity.applyTitle(item, result, activity.dialogText);
	}

	/** Dialog 3 is gone, so the orientation is free again. */
	static void unlockOrientation(Audio472452 activity)
	{
		activity.releaseOrientation();
	}

	/** Drops the last dialog 2, so showDialog(2) builds it anew from the edit fields. */
	static void prepareToShowTrackInfoDialog(Audio472452 activity)
	{
		activity.removeDialog(2);
	}

	/** Clears the title kept from an earlier dialog 2. */
	static void clearDialogText(Audio472452 activity)
	{
		activity.dialogText = null;
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio472452_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String[] getDialogValues()
	{
		// Built anew from the fields on every call, in the order title, artist, album, genre,
		// comment, file name.
		return new String[] { editTitle, editArtist, editAlbum, editGenre, editComment, editFileName };
	}

	@Override
	DialogHost.DialogListener createDialogListener(AudioItem item)
	{
		// A listener per item keeps each result attached to the item whose dialog produced it.
		return new Audio472452DialogListener(this, item);
	}

	@Override
	DialogCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audio472452TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoRunnable(AudioItem item)
	{
		return new Audio472452NoInfoRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable()
	{
		return new Audio472452ErrorRunnable(this);
	}
}
