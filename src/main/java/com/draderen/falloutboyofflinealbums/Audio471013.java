/*
 * The Audio471013 album screen: AlbumActivity runs the track list, dialogs and sound pool, and
 * this class points them at Audio471013_PlaylistManager and at the tapped track's fields.
 */
package com.draderen.falloutboyofflinealbums;

import android.content.Intent;

/**
 * The album screen of Audio471013: its tracks come through Audio471013_PlaylistManager.
 */
public class Audio471013 extends AlbumActivity
{
	String errorMessage, trackPath, trackTitle, trackArtist, trackAlbum, trackType, trackName;
	boolean trackInfoLoaded;

	public Audio471013()
	{
		// When no saved playlist loads, these array ids go to the manager as EXPAND extras; the
		// class name yields the files Audio471013.xml and Audio471013.cache.
		super(R.string.Audio471013_title, R.array.Audio471013_files, R.array.Audio471013_titles, R.array.Audio471013_descriptions,
				R.array.Audio471013_track_types);
	}

	void onTrackSelected(AudioItem item, ItemResult result)
	{
		showTrackInfo(result, new Audio471013$17(this, item), new Audio471013$18(this, item), new Audio471013$19(this));
	}

	@Override
	String actionPrefix()
	{
		return Audio471013_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio471013_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist()
	{
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Selector.ResultListener selectorListener(AudioItem item)
	{
		return new Audio471013$16(this, item);
	}

	@Override
	String[] trackInfo()
	{
		// trackName becomes dialog 2's title, and any later entry that is null or empty is dropped
		// from its lines.
		return new String[] { trackName, trackTitle, trackArtist, trackAlbum, trackType };
	}

	@Override
	String trackUri()
	{
		return trackPath;
	}
}
