package com.draderen.falloutboyofflinealbums;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of a cache file other than the current one, saves that
 * file, and broadcasts SAVED, ERROR or CANCELLED with the download's extras.
 */
public class AudioCacheUpdater extends AudioCacheFileService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startInForeground(R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
        {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "CANCELLED";
        try
        {
            // The registered map of that file, else the one saved in it, else a new one.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.load(this, filename, stopped);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(null);
                }
            }
            if (map != null)
            {
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                if (map.save(this, filename, stopped))
                {
                    result = "SAVED";
                }
            }
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        broadcast(result, intent);
    }
}
