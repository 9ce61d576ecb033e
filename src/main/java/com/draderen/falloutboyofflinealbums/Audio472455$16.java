/*
 * Passes a Selector result for one AudioItem to its Audio472455 owner's onTrackSelected. Some
 * error codes store their message in the owner's errorMessage.
 */
package com.draderen.falloutboyofflinealbums;

final class Audio472455$16 implements Selector.ResultListener {
	final Audio472455 owner;
	final AudioItem item;

	Audio472455$16(Audio472455 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onItemResult(ItemResult result) {
		owner.onTrackSelected(item, result);
	}

	@Override
	public final void onItemError(String message, int code) {
		switch (code) {
		// Codes -3 and -1 store the message; -2 and any other code leave errorMessage unchanged.
		case -3:
		case -1: 
			owner.errorMessage = message;
			return;

		case -2:
		default:
			break;
		}
		return;
	}


}
