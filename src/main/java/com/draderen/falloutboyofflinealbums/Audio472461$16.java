package com.draderen.falloutboyofflinealbums;

/**
 * Hands the constructor's item, with the Selector's result for it, back to the owner.
 */
final class  Audio472461_16 implements Selector.ResultListener {
	Audio472461_16 (Audio472461 owner, AudioItem item) {this.audio=owner; this.item=item;}
	final Audio472461 audio;
	final AudioItem item;

    @Override
    public final void onItemResult(ItemResult result) {
        audio.onTrackSelected(item, result);
    }

	@Override
    public final void onItemError(String errMsg, int errCode) {
		// Only codes -3 and -1 keep the message; other codes are ignored.
		switch (errCode) {
		case -3:
		case -1:
            audio.errorMessage = errMsg;
			break;
		}
	}
}
