package com.draderen.falloutboyofflinealbums;

/**
 * Bound to one item; results go back to the outer object together with that item, and errors only
 * record a message.
 */
final class Audio472457$16 implements Selector.ResultListener {
	final Audio472457 outer;
	final AudioItem item;

	Audio472457$16(Audio472457 paramMusic, AudioItem paramTrack) {
		this.outer = paramMusic;
		this.item = paramTrack;
	}

	@Override
	public final void onItemResult(ItemResult paramItemResult) {
		Audio472457.access$3300(this.outer, this.item, paramItemResult);
	}

	@Override
	public final void onItemError(String paramString, int paramInt) {
		// Only the codes -3 and -1 keep the message
		if ((paramInt != -3) && (paramInt != -1))
			return;
		this.outer.lastErrorMessage = paramString;
	}
}
