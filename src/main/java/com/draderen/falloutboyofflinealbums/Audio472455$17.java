package com.draderen.falloutboyofflinealbums;

final class Audio472455$17 implements MetadataCallback {
	final Audio472455 owner;
	final AudioItem item;

	Audio472455$17(Audio472455 audiostreamer, AudioItem audiolistitem) {
		owner = audiostreamer;
		item = audiolistitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio472455.access$5300(owner);
		owner.dialogTitle = item.title;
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
		Audio472455.access$5100(owner);
		owner.trackInfoShown = true;
		Audio472455.access$5500(owner);
		owner.showDialog(2);
	}
}
