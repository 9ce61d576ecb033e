package com.draderen.falloutboyofflinealbums;

/**
 * What a Selector found for a track: the stored file's path, or null when it is not stored.
 */
public class ItemResult
{
	public final String path;

	public ItemResult(String path)
	{
		this.path = path;
	}
}
