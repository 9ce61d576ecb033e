/*
 * The Audio472452 album screen: AlbumActivity runs the list, dialogs and sound pool, and this
 * class points them at Audio472452_PlaylistManager's loaded playlist and at the tapped track's
 * fields.
 */
package com.draderen.falloutboyofflinealbums;

import android.content.Intent;

/**
 * The album screen of Audio472452: its tracks come through Audio472452_PlaylistManager.
 */
public class Audio472452 extends AlbumActivity
{
	String errorMessage, trackPath, trackTitle, trackArtist, trackAlbum, trackType, trackName;
	boolean trackInfoLoaded;

	public Audio472452()
	{
		super(R.string.Audio472452_title, R.array.Audio472452_files, R.array.Audio472452_titles, R.array.Audio472452_descriptions,
				R.array.Audio472452_track_types);
	}

	void onTrackSelected(AudioItem item, ItemResult result)
	{
		// The three objects serve, in this order, as showTrackInfo's found, notStored and failed
		// callbacks.
		showTrackInfo(result, new Audio472452$17(this, item), new Audio472452$18(this, item), new Audio472452$19(this));
	}

	@Override
	String actionPrefix()
	{
		return Audio472452_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist()
	{
		return Audio472452_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	Selector.ResultListener selectorListener(AudioItem item)
	{
		return new Audio472452$16(this, item);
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
		// This path is used by initSoundPool and by dialog 2's Play, Delete and Download buttons.
		return trackPath;
	}
}
