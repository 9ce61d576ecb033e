package com.draderen.falloutboyofflinealbums;

/**
 * One track's entry in an audio cache map.
 */
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem();

    /** The stored file's name inside the cache directory; empty while there is none. */
    public volatile String filename = "";
    public volatile Status status = Status.READY;
    public volatile boolean cached;
    public volatile int progress;

    /**
     * The shared item answered for a URI that has no entry.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
