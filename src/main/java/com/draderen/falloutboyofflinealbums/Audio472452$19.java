/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.draderen.falloutboyofflinealbums;

import android.widget.Toast;

final class Audio472452$19 implements Runnable
{
	Audio472452$19(Audio472452 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio472452 audio;
}
