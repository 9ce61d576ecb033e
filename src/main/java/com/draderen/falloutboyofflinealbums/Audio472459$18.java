package com.draderen.falloutboyofflinealbums;

/**
 * Fallback that shows dialog 2 with only the item's title and path, leaving the other fields
 * blank.
 */
final class Audio472459$18 implements Runnable {
    final Audio472459 this$0;
    final AudioItem val$audioItem;

    Audio472459$18(Audio472459 audio472459, AudioItem audioitem)
    {
        this$0 = audio472459;
        val$audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio472459.access$5300(this$0);
        Audio472459.access$5500(this$0);
        // The field order matches the metadata callback, so both paths leave the same state.
        this$0.trackTitle = val$audioItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackPath = val$audioItem.path;
        Audio472459.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
