/*
 * Marks one URI as downloaded, with its file path, in a named cache file, working on the
 * IntentService worker thread while in the foreground. It prefers the map registered under that
 * name so the change lands in memory too; otherwise it reads the file or starts an empty map, then
 * rewrites the file. A request with any other action is dropped with no broadcast.
 */
package com.draderen.aviciialbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. Broadcasts SAVED, or
 * ERROR, with the extras it was given (KEY, PATH and the AUTOPLAY extras among them).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.draderen.aviciialbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.KEY");
        String path = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.PATH");
        String action = "com.draderen.aviciialbumoffline.AudioCacheUpdater.broadcast.ERROR";

        try {
            // The registered map if there is one, so a later save of it keeps this download.
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            // A missing file is not an error: the new map is written below, which creates the file
            // with this one item.
            if (cache == null)
                cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);

            // setPath tracks the key first, so the getItem below returns the stored item and not a
            // throwaway empty one.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            // Set on the item, not through setStatus: this map is not the current one, and its
            // status listener must not announce the change as one of the current cache.
            cache.getItem(key).status = CacheItem.Status.DOWNLOADED;
            cache.write(file);
            action = "com.draderen.aviciialbumoffline.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get back the same AUDIO_CACHE_FILENAME,
        // KEY and PATH to match the result to their request.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
