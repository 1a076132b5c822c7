package com.draderen.aviciialbumoffline;

import android.content.DialogInterface;

/**
 * Forwards the result for an audio item to the activity and keeps
 * the value of its positive and neutral buttons.
 */
final class AudioResultListener implements DialogHost.DialogListener {
	final Audio472459 outer;
	final AudioItem item;

	AudioResultListener(Audio472459 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(DialogResult result) {
		outer.handleDialogResult(item, result);
	}

	@Override
	public final void onClick(String value, int which) {
		// Only the positive and neutral buttons keep the value. Any other is ignored.
		switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				outer.dialogText = value;
				break;

			default:
				break;
		}
	}
}
