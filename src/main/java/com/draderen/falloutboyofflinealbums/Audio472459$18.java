/*
 * Used when no metadata is available. It dismisses dialog 3, stores the item's title and path with
 * empty artist, album, year and comment, rebuilds the sound pool and shows dialog 2.
 */
package com.draderen.falloutboyofflinealbums;

final class Audio472459$18 implements Runnable {
    final Audio472459 audio;
    final AudioItem item;

    Audio472459$18(Audio472459 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearSoundPool();
        // Unlike the metadata callback, this refreshes the track options before the fields change
        // and before trackInfoReady is set.
        audio.updateTrackOptions();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackPath = item.path;
        audio.initSoundPool();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
