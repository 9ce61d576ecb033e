/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and path filled in. It first
 * removes dialog 3 and resets the sound pool.
 */
package com.draderen.falloutboyofflinealbums;

final class Audio472455$18 implements Runnable {
	final Audio472455 owner;
	final AudioItem item;

	Audio472455$18(Audio472455 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearSoundPool();
		owner.updateTrackOptions();
		owner.dialogTitle = item.title;
		owner.dialogArtist = "";
		owner.dialogAlbum = "";
		owner.dialogGenre = "";
		owner.dialogComment = "";
		owner.dialogLocation = item.path;
		owner.initSoundPool();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
