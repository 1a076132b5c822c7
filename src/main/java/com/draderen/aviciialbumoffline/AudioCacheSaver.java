/*
 * Persists a registered cache map on the IntentService worker thread, one request at a time, while
 * running in the foreground with the shared cache notification. The map is looked up by file name
 * when the request is handled, so the file gets whatever the map holds then, not what it held when
 * the save was asked for.
 */
package com.draderen.aviciialbumoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app's
 * file of that name, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's file services. Its own id keeps it apart from the download
     * notification of AudioCacheService, which it would otherwise remove when it ends.
     */
    static Notification notification(Context context) {
        // Shared with AudioCacheUpdater, so both services post the same ongoing notification under
        // the same id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FILENAME");
        // Null when no map is registered under that name; that case is reported as ERROR and no
        // empty file is written.
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        String action = "com.draderen.aviciialbumoffline.AudioCacheSaver.broadcast.ERROR";

        if (cache != null) {
            try {
                // The whole file is truncated and rewritten from a snapshot taken under the map's
                // lock.
                cache.write(getFileStreamPath(filename));
                action = "com.draderen.aviciialbumoffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.draderen.aviciialbumoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
