package com.draderen.falloutboyofflinealbums;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the audio cache map registered under a file name to that private file, in the
 * foreground, and broadcasts SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheSaver extends AudioCacheFileService
{
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startInForeground(R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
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
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                throw new IOException("No audio cache is registered for " + filename);
            }
            result = map.save(this, filename, stopped) ? "SAVED" : "CANCELLED";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        broadcast(result, intent);
    }
}
