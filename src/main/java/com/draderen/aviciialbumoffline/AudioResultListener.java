package com.draderen.aviciialbumoffline;

/**
 * Forwards the result for an audio item to the activity and keeps
 * error messages reported for it.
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
		outer.handleAudioResult(item, result);
	}

	@Override
	public final void onClick(String status, int err) {
		// Only codes -1 and -3 keep the status text as the error message. Any other code is
		// ignored.
		switch(err) {
			case -1:
			case -3:
				outer.errorMessage = status;
				break;

			default:
				break;
		}
	}
}
