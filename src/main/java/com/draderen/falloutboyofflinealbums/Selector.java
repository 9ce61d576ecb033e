package com.draderen.falloutboyofflinealbums;

import android.os.AsyncTask;

import java.io.File;

/**
 * Looks up, off the main thread, where the bound AudioCacheService stores a track, and answers
 * on the main thread.
 */
public class Selector extends AsyncTask<Void, Void, ItemResult>
{
	public interface ResultListener
	{
		void onItemResult(ItemResult result);

		void onItemError(String message, int code);
	}

	private final AudioCacheService audioCache;
	private final AudioItem item;
	private final ResultListener listener;

	public Selector(AudioCacheService audioCache, AudioItem item, ResultListener listener)
	{
		this.audioCache = audioCache;
		this.item = item;
		this.listener = listener;
	}

	/**
	 * Starts the look-up. With no service bound yet it answers onItemError(message, -1) at once.
	 */
	public void select()
	{
		if (audioCache == null)
			listener.onItemError("The audio cache is not bound yet", -1);
		else
			execute();
	}

	@Override
	protected ItemResult doInBackground(Void... nothing)
	{
		String path = audioCache.isCached(item.path) ? audioCache.getCachePath(item.path) : null;
		return new ItemResult(path != null && new File(path).isFile() ? path : null);
	}

	@Override
	protected void onPostExecute(ItemResult result)
	{
		listener.onItemResult(result);
	}
}
