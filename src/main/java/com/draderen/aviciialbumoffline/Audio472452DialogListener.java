/*
 * Passes dialog 2's result for one captured item to Audio472452.handleDialogResult. A positive or
 * neutral click stores the entered value in the screen's dialogText, where that call reads it
 * later.
 */
package com.draderen.aviciialbumoffline;

import android.content.DialogInterface;

/**
 * Dialog listener tied to one item, which is passed along with the result.
 */
final class Audio472452DialogListener implements DialogHost.DialogListener
{
	final Audio472452 activity;
	final AudioItem item;
	
	Audio472452DialogListener(Audio472452 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DialogResult result)
	{
		// The item is the one captured at construction, so the result always applies to that
		// track.
		Audio472452.handleDialogResult(this.activity, this.item, result);
	}

	@Override
	public final void onClick(String value, int which)
	{
		// Only the positive and neutral buttons keep the value.
		switch (which)
		{
		default:
			return;
		case DialogInterface.BUTTON_POSITIVE:
		case DialogInterface.BUTTON_NEUTRAL:
		}
		// Any other button leaves the earlier dialogText as it was.
		this.activity.dialogText = value;
	}
}
