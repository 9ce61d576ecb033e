package com.draderen.falloutboyofflinealbums;

/**
 * Path used when no metadata is read. The track info is filled with empty strings and only the
 * path and name are kept.
 */
final class Audio471013$18 implements Runnable
{
	Audio471013$18(Audio471013 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
        Audio471013.access$5300(audio);
        // Here access$5500 runs before the fields are set, unlike the metadata path.
        Audio471013.access$5500(audio);
        audio.trackPath = item.path;
    	audio.trackTitle = "";
    	audio.trackArtist = "";
    	audio.trackAlbum = "";
    	audio.trackType = "";
    	audio.trackName = item.title;
    	Audio471013.access$5100(audio);
    	audio.trackInfoLoaded = true;
        audio.showDialog(2);
	}
	
	final Audio471013 audio;
	final AudioItem item;
}
