package com.draderen.falloutboyofflinealbums;

/**
 * Fills the track fields for the captured item once metadata arrives, then shows dialog 2.
 */
final class Audio472459$17 implements MetadataCallback {
    final Audio472459 this$0;
    final AudioItem val$audioItem;

    Audio472459$17(Audio472459 audio472459, AudioItem audioitem)
    {
        this$0 = audio472459;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio472459.access$5300(this$0);
        this$0.trackTitle = val$audioItem.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackPath = val$audioItem.path;
        Audio472459.access$5100(this$0);
        // Set before showDialog(2), so the dialog finds every field filled.
        this$0.trackInfoReady = true;
        Audio472459.access$5500(this$0);
        this$0.showDialog(2);
    }
}
