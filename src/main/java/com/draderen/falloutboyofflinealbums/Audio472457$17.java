package com.draderen.falloutboyofflinealbums;

final class Audio472457$17 implements MetadataCallback {
	final Audio472457 outer;
	final AudioItem item;

	Audio472457$17(Audio472457 paramMusic, AudioItem paramTrack) {
		this.outer = paramMusic;
		this.item = paramTrack;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed before the fields change; dialog 2 is shown last, after
		// trackInfoReady is set.
		this.outer.removeDialog(3);
		Audio472457.access$5300(this.outer);
		this.outer.infoTitle = this.item.title;
		// A null TrackInfo blanks artist, album and year.
		if (paramTrackInfo != null) {
			this.outer.infoArtist = paramTrackInfo.artist;
			this.outer.infoAlbum = paramTrackInfo.album;
			this.outer.infoYear = paramTrackInfo.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.path;
		Audio472457.access$5100(this.outer);
		this.outer.trackInfoReady = true;
		Audio472457.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
