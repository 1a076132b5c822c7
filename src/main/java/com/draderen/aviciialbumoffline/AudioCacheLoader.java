/*
 * Parses a cache file from the app's private files on the IntentService worker thread, one request
 * at a time, and registers the resulting map under that file's name. It reports the outcome
 * through a local broadcast that echoes the name and merge flag back to the requester.
 */
package com.draderen.aviciialbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCacheMap. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the
 * MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FILENAME");
        // The bare name resolves inside the app's private files directory, and a name with a path
        // separator makes the call throw.
        File file = getFileStreamPath(filename);
        String action;

        if (!file.exists()) {
            action = "com.draderen.aviciialbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered before the broadcast goes out, so a receiver of LOADED can
                // already fetch it; a malformed line registers nothing and yields ERROR.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
                action = "com.draderen.aviciialbumoffline.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.draderen.aviciialbumoffline.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.draderen.aviciialbumoffline.extra.FILENAME", filename);
        // A request without MERGE_AND_DELETE echoes false.
        broadcastIntent.putExtra("com.draderen.aviciialbumoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.draderen.aviciialbumoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
