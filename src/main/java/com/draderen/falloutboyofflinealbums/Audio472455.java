/*
 * The Audio472455 album screen: AlbumActivity runs the list, dialogs and sound pool, and this
 * class points them at Audio472455_PlaylistManager's last loaded playlist and at the dialog
 * fields.
 */
package com.draderen.falloutboyofflinealbums;

import android.content.Intent;

/**
 * The album screen of Audio472455: its tracks come through Audio472455_PlaylistManager.
 */
public class Audio472455 extends AlbumActivity
{
	String errorMessage, dialogTitle, dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogLocation;
	boolean trackInfoShown;

	public Audio472455()
	{
		// When there is no saved playlist, these array ids go to the manager as EXPAND extras, and
		// the expanded playlist is saved as Audio472455.xml.
		super(R.string.Audio472455_title, R.array.Audio472455_files, R.array.Audio472455_titles, R.array.Audio472455_descriptions,
				R.array.Audio472455_track_types);
	}

	void onTrackSelected(AudioItem item, ItemResult result)
	{
		showTrackInfo(result, new Audio472455$17(this, item), new Audio472455$18(this, item), new Audio472455$19(this));
	}

	@Override
	String actionPrefix()
	{
		return Audio472455_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist()
	{
		return Audio472455_PlaylistManager.getLastLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio472455_PlaylistManager.setLastLoadedPlaylist(playlist);
	}

	@Override
	Selector.ResultListener selectorListener(AudioItem item)
	{
		return new Audio472455$16(this, item);
	}

	@Override
	String[] trackInfo()
	{
		// There are five entries: dialogTitle titles dialog 2 and the other four become its lines,
		// skipping any that are null or empty.
		return new String[] { dialogTitle, dialogArtist, dialogAlbum, dialogGenre, dialogComment };
	}

	@Override
	String trackUri()
	{
		return dialogLocation;
	}
}
