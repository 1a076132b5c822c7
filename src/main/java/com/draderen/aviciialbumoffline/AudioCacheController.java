/*
 * The operations a bound client calls on the offline audio cache, keyed by track URI except the
 * two that take a cache file's name; status changes reach clients through StatusListener.
 */
package com.draderen.aviciialbumoffline;

import android.app.PendingIntent;

/**
 * What a bound client can do with the offline audio cache. AudioCacheService implements it and
 * hands itself out through its ServiceBinder.
 */
public interface AudioCacheController {
    /**
     * AudioCacheMap.setStatus calls it after storing the status, on the caller's thread, passing
     * the item's URI as file.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }

    void setCurrentCache(String filename);

    CacheItem getCacheItem(String uri);

    boolean isTracked(String uri);

    boolean isCached(String uri);

    String getCachePath(String uri);

    boolean download(String uri);

    void cancelDownload(String uri);

    void setCacheStatus(String uri, CacheItem.Status status);

    void setCacheDownloaded(String uri, boolean downloaded);

    void setCacheProgress(String uri, int progress);

    boolean deleteCache(String uri);

    void mergeAndDeleteCache(String filename);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
