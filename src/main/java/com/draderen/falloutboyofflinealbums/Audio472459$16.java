/*
 * Forwards a selector's outcome for one audio item to its Audio472459 instance: a result goes to
 * onTrackSelected, and an error message is stored in lastError.
 */
package com.draderen.falloutboyofflinealbums;

final class Audio472459$16 implements Selector.ResultListener {
    final Audio472459 audio;
    final AudioItem item;

    Audio472459$16(Audio472459 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemResult(ItemResult result)
    {
        audio.onTrackSelected(item, result);
    }

    @Override
    public final void onItemError(String message, int code)
    {
        // Only codes -3 and -1 reach the assignment below. Every other code returns early and
        // leaves any earlier lastError as it was.
        switch (code)
        {
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        audio.lastError = message;
    }
}
