package com.draderen.falloutboyofflinealbums;

import android.content.Intent;

/**
 * The album screen of Audio472452: its tracks come through Audio472452_PlaylistManager.
 */
public class Audio472452 extends AlbumActivity
{
	String artPath, trackPath, trackTitle, trackArtist, trackAlbum, trackType, trackName;
	boolean trackInfoLoaded;

	public Audio472452()
	{
		super(R.string.Audio472452_title, R.array.Audio472452_files, R.array.Audio472452_titles, R.array.Audio472452_descriptions,
				R.array.Audio472452_track_types);
	}

	static void access$3300(Audio472452 audio, AudioItem item, ItemResult result)
	{
		audio.showTrackInfo(result, new Audio472452$17(audio, item), new Audio472452$18(audio, item), new Audio472452$19(audio));
	}

	static void access$5100(Audio472452 audio)
	{
		audio.initSoundPool();
	}

	static void access$5300(Audio472452 audio)
	{
		audio.clearSoundPool();
	}

	static void access$5500(Audio472452 audio)
	{
		audio.updateTrackOptions();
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
		return new String[] { trackName, trackTitle, trackArtist, trackAlbum, trackType };
	}

	@Override
	String trackUri()
	{
		return trackPath;
	}
}
