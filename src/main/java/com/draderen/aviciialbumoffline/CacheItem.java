/*
 * Mutable record whose public fields are set in place; one cache-file line holds these four fields
 * after the URI.
 */
package com.draderen.aviciialbumoffline;

/**
 * One track of the offline audio cache.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public String path = "";
    public boolean downloaded;
    public int progress;

    /**
     * An untracked item: READY, no path, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
