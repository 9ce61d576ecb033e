/*
 * The Audio472457 album screen: AlbumActivity runs the list, dialogs and sound pool, and this
 * class points them at Audio472457_PlaylistManager and at the tapped track's info fields.
 */
package com.draderen.falloutboyofflinealbums;

import android.content.Intent;

/**
 * The album screen of Audio472457: its tracks come through Audio472457_PlaylistManager.
 */
public class Audio472457 extends AlbumActivity
{
	String lastErrorMessage, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoUrl;
	boolean trackInfoReady;

	public Audio472457()
	{
		super(R.string.Audio472457_title, R.array.Audio472457_files, R.array.Audio472457_titles, R.array.Audio472457_descriptions,
				R.array.Audio472457_track_types);
	}

	void onTrackSelected(AudioItem item, ItemResult result)
	{
		// These are passed as showTrackInfo's found, notStored and failed callbacks; a result with
		// no stored path runs the second one at once.
		showTrackInfo(result, new Audio472457$17(this, item), new Audio472457$18(this, item), new Audio472457$19(this));
	}

	@Override
	String actionPrefix()
	{
		return Audio472457_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio472457_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist()
	{
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Selector.ResultListener selectorListener(AudioItem item)
	{
		return new Audio472457$16(this, item);
	}

	@Override
	String[] trackInfo()
	{
		// infoTitle titles dialog 2, and infoArtist through infoComment become its lines, skipping
		// any that are null or empty.
		return new String[] { infoTitle, infoArtist, infoAlbum, infoYear, infoComment };
	}

	@Override
	String trackUri()
	{
		return infoUrl;
	}
}
