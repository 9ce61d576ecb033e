/*
 * Each request is handled on the IntentService worker thread. The map is read with the shared
 * stopped flag, so stopping the service mid-read gives CANCELLED. A map that is read becomes the
 * one AudioCacheSaver and AudioCacheUpdater get back from AudioCacheService.getCache under that
 * name.
 */
package com.draderen.falloutboyofflinealbums;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map saved in a private file, registers it with AudioCacheService under
 * that file's name, and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends AudioCacheFileService
{
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try
        {
            // load returns null once stopped is set between items.
            AudioCacheMap map = AudioCacheMap.load(this, filename, stopped);
            if (map != null)
            {
                AudioCacheService.setCache(filename, map);
                result = "LOADED";
            }
            else
            {
                result = "CANCELLED";
            }
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        // The action is PREFIX plus "AudioCacheLoader.broadcast." and the result, and it carries
        // the filename and the request's merge flag, which is false when absent.
        broadcast(result, new Intent().putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
