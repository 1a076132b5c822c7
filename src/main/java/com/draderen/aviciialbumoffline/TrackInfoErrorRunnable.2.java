package com.draderen.aviciialbumoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast. No item dialog opens.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio472459 outer;

	TrackInfoErrorRunnable(Audio472459 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
