package com.draderen.falloutboyofflinealbums;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the audio cache map registered under a file name to that private file, in the
 * foreground, and broadcasts SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.example.falloutboyofflinealbums.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    private final AtomicBoolean stopped = new AtomicBoolean();

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started by startForegroundService in the foreground, with a notification on
     * AudioCacheService's "audio_cache" channel.
     */
    static void startInForeground(Service service, int notificationId)
    {
        service.startForeground(notificationId,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOnlyAlertOnce(true)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startInForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        stopped.set(true);
        super.onDestroy();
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
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
