/*
 * Relays a selector's per-item callbacks to the owning Audio472457 for the AudioItem captured at
 * construction, passing results on and keeping some error messages.
 */
package com.draderen.falloutboyofflinealbums;

final class Audio472457$16 implements Selector.ResultListener {
	final Audio472457 outer;
	final AudioItem item;

	Audio472457$16(Audio472457 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onItemResult(ItemResult result) {
		this.outer.onTrackSelected(this.item, result);
	}

	@Override
	public final void onItemError(String message, int code) {
		// Only the codes -3 and -1 keep the message
		if ((code != -3) && (code != -1))
			return;
		// Any other code returns first, so the previously stored lastErrorMessage stays in place.
		this.outer.lastErrorMessage = message;
	}
}
