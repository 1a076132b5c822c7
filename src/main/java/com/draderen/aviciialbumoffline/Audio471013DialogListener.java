package com.draderen.aviciialbumoffline;

/**
 * Dialog listener tied to one item, which is passed along with the result.
 */
final class Audio471013DialogListener implements DialogHost.DialogListener
{
	final Audio471013 this$0;
	final AudioItem val$item;
	
	Audio471013DialogListener(Audio471013 activity, AudioItem item)
	{
	 this.this$0 = activity;
	 this.val$item = item;
	}

	@Override
	public final void onResult(DialogResult result)
	{
		Audio471013.access$3300(this.this$0, this.val$item, result);
	}

	@Override
	public final void onClick(String value, int which)
	{
		// Only the positive (-1) and neutral (-3) buttons keep the value.
		switch (which)
		{
		default:
			return;
		case -1:
		case -3:
		}
		// Any other button leaves the earlier dialogText as it was.
		this.this$0.dialogText = value;
	}
}
