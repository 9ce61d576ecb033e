/*
 * The Audio472459 album screen: AlbumActivity runs the list, dialogs and sound pool, and this
 * class points them at Audio472459_PlaylistManager and at the tapped track's fields.
 */
package com.draderen.falloutboyofflinealbums;

import android.content.Intent;

/**
 * The album screen of Audio472459: its tracks come through Audio472459_PlaylistManager.
 */
public class Audio472459 extends AlbumActivity
{
	String lastError, trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath;
	boolean trackInfoReady;

	public Audio472459()
	{
		// The class name fixes the playlist file, Audio472459.xml, and the cache file that
		// AudioCacheService switches to, Audio472459.cache.
		super(R.string.Audio472459_title, R.array.Audio472459_files, R.array.Audio472459_titles, R.array.Audio472459_descriptions,
				R.array.Audio472459_track_types);
	}

	void onTrackSelected(AudioItem item, ItemResult result)
	{
		showTrackInfo(result, new Audio472459$17(this, item), new Audio472459$18(this, item), new Audio472459$19(this));
	}

	@Override
	String actionPrefix()
	{
		return Audio472459_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio472459_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist()
	{
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Selector.ResultListener selectorListener(AudioItem item)
	{
		return new Audio472459$16(this, item);
	}

	@Override
	String[] trackInfo()
	{
		// trackTitle titles dialog 2, and the other four become its lines unless they are null or
		// empty.
		return new String[] { trackTitle, trackArtist, trackAlbum, trackYear, trackComment };
	}

	@Override
	String trackUri()
	{
		// This path is used by initSoundPool and by dialog 2's Play, Delete and Download buttons.
		return trackPath;
	}
}
