/*
 * Applies fetched metadata for one item to its Audio472459 instance. It dismisses dialog 3,
 * rebuilds the sound pool around the item's path, marks the track info as ready and then shows
 * dialog 2.
 */
package com.draderen.falloutboyofflinealbums;

final class Audio472459$17 implements MetadataCallback {
    final Audio472459 audio;
    final AudioItem item;

    Audio472459$17(Audio472459 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearSoundPool();
        audio.trackTitle = item.title;
        // A null result still completes the flow, with artist, album and year set to empty
        // strings.
        if (trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The comment is blanked even when metadata is present.
        audio.trackComment = "";
        audio.trackPath = item.path;
        audio.initSoundPool();
        // Set only after every track field is filled and the sound pool is rebuilt, and before
        // updateTrackOptions runs.
        audio.trackInfoReady = true;
        audio.updateTrackOptions();
        audio.showDialog(2);
    }
}
