package com.draderen.falloutboyofflinealbums;

/**
 * Listener bound to one owner and item; load results are forwarded to the owner together with that
 * item.
 */
final class Audio472455$16 implements Selector.ResultListener {
	final Audio472455 owner;
	final AudioItem item;

	Audio472455$16(Audio472455 audiostreamer, AudioItem audiolistitem) {
		owner = audiostreamer;
		item = audiolistitem;
	}

	@Override
	public final void onItemResult(ItemResult artistselection) {
		Audio472455.access$3300(owner, item, artistselection);
	}

	@Override
	public final void onItemError(String s, int i) {
		switch (i) {
		// Codes -3 and -1 store the name; -2 and any other code leave selectedName unchanged.
		case -3:
		case -1: 
			owner.selectedName = s;
			return;

		case -2:
		default:
			break;
		}
		return;
	}


}
