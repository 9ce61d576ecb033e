package com.draderen.falloutboyofflinealbums;

/**
 * Fallback with no TrackInfo: the same fields as the null case, but updateTrackOptions runs before
 * trackInfoReady.
 */
final class Audio472457$18 implements Runnable {
	final Audio472457 outer;
	final AudioItem item;

	Audio472457$18(Audio472457 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.clearSoundPool();
		this.outer.updateTrackOptions();
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.path;
		this.outer.initSoundPool();
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}
