package com.draderen.falloutboyofflinealbums;

/**
 * Hands art path and item results back to the Audio471013 instance for the given item.
 */
final class Audio471013$16 implements Selector.ResultListener
{
	Audio471013$16(Audio471013 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onItemError(String mediaStoreArtPath, int errorCode)
	{
		// Only the codes -3 and -1 keep the returned path
		switch (errorCode)
		{
		// Any other code leaves audio.artPath at its previous value.
		case -3: case -1:
			audio.artPath = mediaStoreArtPath;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onItemResult(ItemResult result)
	{
		Audio471013.access$3300(audio, item, result);
	}

	final Audio471013 audio;
	final AudioItem item;
}
