/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.draderen.falloutboyofflinealbums;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {
	final Audio472455 owner;

	Audio472455$19(Audio472455 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed before the message shows.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
