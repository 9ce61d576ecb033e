/*
 * Applies a chosen item to the Audio472452 activity once its metadata arrives. It dismisses dialog
 * 3 and clears the sound pool. It stores the item's path and name, plus title, artist and album
 * from trackInfo, or empty strings when trackInfo is null. It then reinitialises the pool and
 * shows dialog 2.
 */
package com.draderen.falloutboyofflinealbums;

final class Audio472452$17 implements MetadataCallback
{
	Audio472452$17(Audio472452 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
        audio.clearSoundPool();
    	audio.trackPath = item.path;
    	if (trackInfo != null)
    	{
    		audio.trackTitle = trackInfo.title;
    		audio.trackArtist = trackInfo.artist;
    		audio.trackAlbum = trackInfo.album;
    	}
    	else
    	{
    		audio.trackTitle = "";
    		audio.trackArtist = "";
    		audio.trackAlbum = "";
    	}
    	audio.trackType = "";
    	audio.trackName = item.title;
    	audio.initSoundPool();
    	// Set before updateTrackOptions and showDialog(2) run, so both see the loaded state.
    	audio.trackInfoLoaded = true;
    	audio.updateTrackOptions();
        audio.showDialog(2);
	}

	final Audio472452 audio;
	final AudioItem item;
}
