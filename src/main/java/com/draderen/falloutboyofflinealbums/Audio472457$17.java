/*
 * Copies looked-up TrackInfo for the captured AudioItem into the owner's info fields, resets its
 * sound pool, marks the info ready, then refreshes the track options and shows dialog 2.
 */
package com.draderen.falloutboyofflinealbums;

final class Audio472457$17 implements MetadataCallback {
	final Audio472457 outer;
	final AudioItem item;

	Audio472457$17(Audio472457 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.clearSoundPool();
		this.outer.infoTitle = this.item.title;
		// A null TrackInfo sets artist, album and year to empty strings, so no values from an
		// earlier track carry over.
		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.path;
		this.outer.initSoundPool();
		this.outer.trackInfoReady = true;
		this.outer.updateTrackOptions();
		this.outer.showDialog(2);
	}
}
