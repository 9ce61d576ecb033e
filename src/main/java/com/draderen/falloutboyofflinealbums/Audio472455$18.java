package com.draderen.falloutboyofflinealbums;

final class Audio472455$18 implements Runnable {
	final Audio472455 owner;
	final AudioItem item;

	Audio472455$18(Audio472455 audiostreamer, AudioItem audiolistitem) {
		owner = audiostreamer;
		item = audiolistitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio472455.access$5300(owner);
		Audio472455.access$5500(owner);
		owner.dialogTitle = item.title;
		owner.dialogArtist = "";
		owner.dialogAlbum = "";
		owner.dialogGenre = "";
		owner.dialogComment = "";
		owner.dialogLocation = item.path;
		Audio472455.access$5100(owner);
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
