/*
 * Fills the owner's dialog fields for one AudioItem from fetched TrackInfo, resets its sound pool,
 * and shows dialog 2 after removing dialog 3.
 */
package com.draderen.falloutboyofflinealbums;

final class Audio472455$17 implements MetadataCallback {
	final Audio472455 owner;
	final AudioItem item;

	Audio472455$17(Audio472455 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.clearSoundPool();
		owner.dialogTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and genre left blank.
		if (trackinfo != null) {
			owner.dialogArtist = trackinfo.artist;
			owner.dialogAlbum = trackinfo.album;
			owner.dialogGenre = trackinfo.genre;
		} else {
			owner.dialogArtist = "";
			owner.dialogAlbum = "";
			owner.dialogGenre = "";
		}
		owner.dialogComment = "";
		owner.dialogLocation = item.path;
		owner.initSoundPool();
		owner.trackInfoShown = true;
		owner.updateTrackOptions();
		owner.showDialog(2);
	}
}
