package com.draderen.falloutboyofflinealbums;

/**
 * Receives the playlists that the playlist managers load or expand, and keeps the last one.
 */
public final class AudioService
{
	private static volatile Playlist playlist;

	private AudioService()
	{
	}

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
