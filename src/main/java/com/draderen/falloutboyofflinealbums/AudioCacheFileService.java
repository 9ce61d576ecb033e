package com.draderen.falloutboyofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the audio cache's loader, saver and updater share: each reads or writes a cache file on its
 * worker thread, stops at the next item once the service is stopped, and broadcasts its outcome.
 */
abstract class AudioCacheFileService extends IntentService
{
    static final String PREFIX = "com.example.falloutboyofflinealbums.";

    /** Set once the service is stopped. */
    final AtomicBoolean stopped = new AtomicBoolean();

    AudioCacheFileService(String name)
    {
        super(name);
    }

    @Override
    public void onDestroy()
    {
        stopped.set(true);
        super.onDestroy();
    }

    /**
     * Puts a service started by startForegroundService in the foreground, with a notification on
     * AudioCacheService's "audio_cache" channel.
     */
    void startInForeground(int notificationId)
    {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build());
    }

    /** Broadcasts "…ServiceName.broadcast.RESULT" locally, with the given extras. */
    void broadcast(String result, Intent extras)
    {
        Intent broadcast = new Intent(PREFIX + getClass().getSimpleName() + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
