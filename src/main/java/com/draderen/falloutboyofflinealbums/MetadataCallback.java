package com.draderen.falloutboyofflinealbums;

/**
 * Receives the tags read from a stored track.
 */
public interface MetadataCallback
{
	void onTrackInfo(TrackInfo info);
}
