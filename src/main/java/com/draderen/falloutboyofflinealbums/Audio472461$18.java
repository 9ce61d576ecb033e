/*
 * Fills the owner's track fields for one AudioItem with only its title and path and empty
 * metadata, resets the sound pool, and shows the track info dialog.
 */
package com.draderen.falloutboyofflinealbums;

final class  Audio472461_18 implements Runnable {
	Audio472461_18 (Audio472461 owner,AudioItem item) {this.audio=owner; this.item=item;}
		final Audio472461 audio;
	final AudioItem item;
	@Override
    public final void run() {
		audio.removeDialog(3); //track info retrieval dialog
		audio.clearSoundPool();
		audio.updateTrackOptions();
		audio.itemTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackExtra = "";
		audio.itemPath = item.path;
		audio.initSoundPool();
		audio.infoLoaded = true;
		audio.showDialog(2); //track info dialog
    }
}
