/*
 * Closes the owner's track info retrieval dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.draderen.falloutboyofflinealbums;

import android.widget.Toast;

final class  Audio472461_19 implements Runnable {
	Audio472461_19 (Audio472461 owner) {this.audio=owner;}

	final Audio472461 audio;

	@Override
    public final void run() {
        audio.removeDialog(3); //track info retrieval dialog
        Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
