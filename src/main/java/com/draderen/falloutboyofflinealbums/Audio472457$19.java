/*
 * On a failed track-info lookup, removes dialog 3 and shows a long toast saying the info couldn't
 * be retrieved.
 */
package com.draderen.falloutboyofflinealbums;

import android.widget.Toast;

final class Audio472457$19 implements Runnable {
	final Audio472457 outer;

	Audio472457$19(Audio472457 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
