/*
 * The Audio472461 album screen: AlbumActivity runs the list, dialogs and sound pool, and this
 * class points them at Audio472461_PlaylistManager and at the tapped item's fields.
 */
package com.draderen.falloutboyofflinealbums;

import android.content.Intent;

/**
 * The album screen of Audio472461: its tracks come through Audio472461_PlaylistManager.
 */
public class Audio472461 extends AlbumActivity
{
	String errorMessage, itemTitle, trackArtist, trackAlbum, trackGenre, trackExtra, itemPath;
	boolean infoLoaded;

	public Audio472461()
	{
		super(R.string.Audio472461_title, R.array.Audio472461_files, R.array.Audio472461_titles, R.array.Audio472461_descriptions,
				R.array.Audio472461_track_types);
	}

	void onTrackSelected(AudioItem item, ItemResult result)
	{
		// Audio472461_17, _18 and _19 serve as showTrackInfo's found, notStored and failed
		// callbacks, in that order.
		showTrackInfo(result, new Audio472461_17(this, item), new Audio472461_18(this, item), new Audio472461_19(this));
	}

	@Override
	String actionPrefix()
	{
		return Audio472461_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist()
	{
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Selector.ResultListener selectorListener(AudioItem item)
	{
		// This is the listener that answers the Selector started when a track in the list is
		// tapped.
		return new Audio472461_16(this, item);
	}

	@Override
	String[] trackInfo()
	{
		// itemTitle titles dialog 2, and the rest become its lines unless they are null or empty.
		return new String[] { itemTitle, trackArtist, trackAlbum, trackGenre, trackExtra };
	}

	@Override
	String trackUri()
	{
		return itemPath;
	}
}
