package com.draderen.falloutboyofflinealbums;

/**
 * Hands error messages and item results back to the Audio471013 instance for the given item.
 */
final class Audio471013$16 implements Selector.ResultListener
{
	Audio471013$16(Audio471013 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onItemError(String message, int errorCode)
	{
		// Only the codes -3 and -1 keep the message
		switch (errorCode)
		{
		// Any other code leaves audio.errorMessage at its previous value.
		case -3: case -1:
			audio.errorMessage = message;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onItemResult(ItemResult result)
	{
		audio.onTrackSelected(item, result);
	}

	final Audio471013 audio;
	final AudioItem item;
}
