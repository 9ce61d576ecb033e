package com.draderen.falloutboyofflinealbums;

/**
 * One track of a playlist.
 */
public class AudioItem
{
	public String title;
	/** The track's file or URI. */
	public String path;
	public String description;
	public String type;

	public AudioItem(String title, String path, String description, String type)
	{
		this.title = title;
		this.path = path;
		this.description = description;
		this.type = type;
	}
}
