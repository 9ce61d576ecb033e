package com.draderen.falloutboyofflinealbums;

/**
 * Passes a track lookup result to Audio472459 for the item captured at creation.
 */
final class Audio472459$16 implements Selector.ResultListener {
    final Audio472459 this$0;
    final AudioItem val$audioItem;

    Audio472459$16(Audio472459 audio472459, AudioItem audioitem)
    {
        this$0 = audio472459;
        val$audioItem = audioitem;
    }

    @Override
    public final void onItemResult(ItemResult itemresult)
    {
        Audio472459.access$3300(this$0, val$audioItem, itemresult);
    }

    @Override
    public final void onItemError(String s, int i)
    {
        // Only codes -3 and -1 record the message in lastError. Every other code is ignored.
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        this$0.lastError = s;
    }
}
