package com.draderen.falloutboyofflinealbums;

/**
 * The constructor's item is the owner's node; the callback's item parameter shadows it.
 */
final class  Audio472461_16 implements Selector.ResultListener {
	Audio472461_16 (Audio472461 owner, AudioItem item) {this.audio=owner; this.item=item;}
	final Audio472461 audio;
	final AudioItem item;

    @Override
    public final void onItemResult(ItemResult item) {
        audio.onDirectoryNodeSelected(this.item, item);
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
