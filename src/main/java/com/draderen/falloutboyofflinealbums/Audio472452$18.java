/*
 * Loads the chosen item into Audio472452 without any metadata. It stores only its path and display
 * name, and blanks title, artist, album and type. It then marks the info loaded and shows dialog
 * 2.
 */
package com.draderen.falloutboyofflinealbums;

final class Audio472452$18 implements Runnable
{
	Audio472452$18(Audio472452 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
        audio.clearSoundPool();
        // Here updateTrackOptions runs before the fields are set, unlike the metadata path.
        audio.updateTrackOptions();
        audio.trackPath = item.path;
    	audio.trackTitle = "";
    	audio.trackArtist = "";
    	audio.trackAlbum = "";
    	audio.trackType = "";
    	audio.trackName = item.title;
    	audio.initSoundPool();
    	audio.trackInfoLoaded = true;
        audio.showDialog(2);
	}
	
	final Audio472452 audio;
	final AudioItem item;
}
