package com.draderen.falloutboyofflinealbums;

/**
 * Fallback with no TrackInfo: the same fields as the null case, but access$5500 runs before
 * trackInfoReady.
 */
final class Audio472457$18 implements Runnable {
	final Audio472457 outer;
	final AudioItem item;

	Audio472457$18(Audio472457 paramMusic, AudioItem paramTrack) {
		this.outer = paramMusic;
		this.item = paramTrack;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio472457.access$5300(this.outer);
		Audio472457.access$5500(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.path;
		Audio472457.access$5100(this.outer);
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}
