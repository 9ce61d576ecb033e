package com.draderen.falloutboyofflinealbums;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file; a tag the file lacks is "".
 */
public class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String genre;
	public String year;

	/**
	 * Reads the tags of the file at path.
	 *
	 * @throws RuntimeException when the file cannot be read
	 */
	static TrackInfo read(String path)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(path);
			TrackInfo info = new TrackInfo();
			info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// Nothing is left to release.
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
