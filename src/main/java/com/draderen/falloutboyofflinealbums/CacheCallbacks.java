package com.draderen.falloutboyofflinealbums;

/**
 * Implemented by the audio cache service; its listener hears of each cached item's status change.
 */
public interface CacheCallbacks
{
    interface CacheCallbacksListener
    {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
