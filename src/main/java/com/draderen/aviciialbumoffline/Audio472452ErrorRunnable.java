package com.draderen.aviciialbumoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1).
 */
final class Audio472452ErrorRunnable implements Runnable
{
	final Audio472452 this$0;

	Audio472452ErrorRunnable(Audio472452 activity)
	{
	 this.this$0 = activity;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
