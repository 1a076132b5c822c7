/*
 * Ends a failed track info lookup: it removes dialog 3 and shows a long error toast, while the
 * edit fields and dialog 2 are left untouched.
 */
package com.draderen.aviciialbumoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio472452ErrorRunnable implements Runnable
{
	final Audio472452 activity;

	Audio472452ErrorRunnable(Audio472452 activity)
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
