/*
 * Runs when the track info lookup fails: it removes dialog 3 and shows a long error toast, leaving
 * the edit fields and dialog 2 as they were.
 */
package com.draderen.aviciialbumoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio471013ErrorRunnable implements Runnable
{
	final Audio471013 activity;

	Audio471013ErrorRunnable(Audio471013 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
