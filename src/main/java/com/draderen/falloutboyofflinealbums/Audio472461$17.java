/*
 * Receives metadata for one AudioItem and copies it into the owner's track fields, using empty
 * strings when trackInfo is null. It then re-initialises the sound pool, marks the info as loaded
 * and shows the track info dialog.
 */
package com.draderen.falloutboyofflinealbums;

final class  Audio472461_17 implements MetadataCallback {
	Audio472461_17 (Audio472461 owner,AudioItem item) {this.audio=owner; this.item=item;}
		final Audio472461 audio;
	final AudioItem item;
	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3); //track info retrieval dialog
		// The pool is cleared before itemPath changes, and initSoundPool runs only after the new
		// path is set.
		audio.clearSoundPool();
		audio.itemTitle = item.title;
		if (trackInfo!=null)	{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackExtra = "";
		audio.itemPath = item.path;
		audio.initSoundPool();

		audio.infoLoaded = true;
		audio.updateTrackOptions();
        audio.showDialog(2); //track info dialog
    }
}
