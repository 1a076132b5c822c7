/*
 * Keeps a map of which audio URIs are downloaded, and to which paths, for one named cache file at
 * a time. It runs the downloads, loads and saves by handing work to other services, and takes
 * their results back as local broadcasts. Callers reach it through the AudioCacheController
 * methods of a bound instance or through onStartCommand actions. Downloads go to FileDownloader,
 * saves to AudioCacheSaver, loads and merges to AudioCacheLoader, and records for other cache
 * files to AudioCacheUpdater; four inner receivers take the replies. A static filename-to-map
 * table passes maps between these parts. Change and save timestamps decide when to save, and a
 * pending-URI set with a download counter keeps the foreground notification up until the downloads
 * end.
 */
package com.draderen.aviciialbumoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind get this instance through the ServiceBinder from onBind and call the
 * controller methods directly; unbound callers send the same kinds of request as intent actions to
 * onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheController{
    /**
     * Shared by every instance and read by other components through getCacheMap. It stays null
     * until the first putCacheMap with a non-empty name, and a ConcurrentHashMap lets it be read
     * and written from more than one thread.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set only in onCreate, and every broadcast helper and receiver registration uses it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Wall-clock milliseconds at which the last successful save started; hasUnsavedChanges
     * compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Moved forward by each item status change and by each load or merge that alters cacheMap.
     */
    private long lastChangeTime;
    /**
     * Taken when startSaving launches the saver, and copied into lastSaveTime only when that save
     * reports SAVED.
     */
    private long savingStartTime;

    /**
     * Name of the cache file whose map is in cacheMap; empty means no file has been chosen yet,
     * which lets setCurrentCache carry items over into the first file.
     */
    private String currentFilename="";
    /**
     * A file to load once the save in progress ends; the saver receiver loads it and then clears
     * it, and empty means nothing is waiting.
     */
    private String nextFilename="";

    /**
     * Name of the file with a save in progress. startSaving skips a second save of the same name,
     * and the saver receiver accepts only results for this name. It is reset to empty when the
     * receiver is registered or removed.
     */
    private String savingFilename;
    /**
     * Name of the file with a load in progress. It blocks a duplicate loadCache for the same name
     * and is matched against CANCELLED, FILE_NOT_FOUND and ERROR results from the loader.
     */
    private String loadingFilename;

    /**
     * When non-null, it gets each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheController.StatusListener externalListener;
    /**
     * URIs with a download this service started or saw reported as DOWNLOADING. The set is created
     * on first add and set back to null when it empties, so null means no downloads are pending.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. startDownload adds one; each
     * cancel, error or finish of a pending download takes one off and is clamped at zero. Reaching
     * zero saves the cache and drops foreground state.
     */
    private int activeDownloads;

    /**
     * The map in use, belonging to currentFilename. switchToCache and merges replace it, and it is
     * null after onDestroy, which is why each controller method checks it.
     */
    AudioCacheMap cacheMap;
    /**
     * Both receivers are null until onCreate registers them and again after onDestroy removes
     * them; the null checks keep them from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Runs before onCreate. Field initializers such as mapListener have already run, so the map
     * made here gets a delete listener, but its statusListener is attached only in onCreate.
     */
    public AudioCacheService() {
        saverReceiver = null;
        loaderReceiver = null;

        currentFilename = "";
        nextFilename = "";

        lastSaveTime = 0;

        externalListener = null;
        pendingDownloads = null;
        activeDownloads = 0;

        notificationManager = null;
        notificationBuilder = null;

        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * Publishes a map under a name so it can be found by name elsewhere; passing a null map
     * removes that name instead. A null or empty name does nothing, and the table is created on
     * first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if(AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if(AudioCacheService.cacheMaps != null) {
                if(cache != null) {
                    AudioCacheService.cacheMaps.put(filename, cache);
                }
                else {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never published, or while no map has been
     * published at all.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result=null;

        if(filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null)
            result = AudioCacheService.cacheMaps.get(filename);

        return result;
    }

    /**
     * Handles the results of AudioCacheSaver. A result for any name other than savingFilename is
     * ignored. Each of the three outcomes clears savingFilename and then starts loading
     * nextFilename if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.draderen.aviciialbumoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on success, so after a cancel or error
                    // hasUnsavedChanges stays true and a later save retries. It takes the time the
                    // save started, so a change made while the file was written is still unsaved.
                    lastSaveTime = savingStartTime;

                    // Sends the save out again under this service's own action, so listeners only
                    // need to follow AudioCache broadcasts.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.draderen.aviciialbumoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.draderen.aviciialbumoffline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Cleared before the queued load starts, so that a later startSaving for the
                    // same name is not taken for a duplicate.
                    savingFilename = "";

                    // loadCache clears nextFilename itself when it starts the load. The clear that
                    // follows covers the case where loadCache skipped the request because that
                    // file was already loading.
                    if(nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if("com.draderen.aviciialbumoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if(nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if("com.draderen.aviciialbumoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";

                    if(nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheLoader in two modes. With MERGE_AND_DELETE set, the request
     * came from mergeAndDeleteCache. Without it, the request came from loadCache, and the result
     * counts only if it is for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.draderen.aviciialbumoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FILENAME");

                if(filename != null && filename.length() > 0) {
                    if(intent.getBooleanExtra("com.draderen.aviciialbumoffline.extra.MERGE_AND_DELETE", false)) {
                        boolean result = false;

                        // Merge the loaded cache into the current one, then delete its file
                        if(filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Works only if a map has been published under the loaded name. If
                            // there is none, result stays false and nothing is broadcast or
                            // deleted.
                            AudioCacheMap cache = getCacheMap(filename);

                            if(cache != null) {
                                cache.deleteListener = mapListener;
                                cache.statusListener = statusCallback;

                                // The loaded map takes in the entries of the map in use. It then
                                // becomes the map in use and is published under currentFilename,
                                // so the other file's items now belong to the current file.
                                if(cache != cacheMap && cacheMap != null)
                                    cache.mergeFrom(cacheMap);

                                cacheMap = cache;

                                putCacheMap(currentFilename, cacheMap);

                                // The path is resolved in the app's private files directory and
                                // deleted on a background task. The delete result is ignored
                                // because the contents have already been merged.
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if(cacheFile.exists()) {
                                    FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleteFileTask.execute(cacheFilePath);
                                }

                                // Marking the name as not found makes mergeAndDeleteCache skip it
                                // from now on, even if the file delete fails.
                                markNotFound(AudioCacheService.this, filename);

                                // Drops the other name's entry so it no longer points at the map
                                // that is now in use under currentFilename.
                                if(AudioCacheService.cacheMaps != null)
                                    AudioCacheService.cacheMaps.remove(filename);

                                result = true;
                            }
                        }

                        // Bumping lastChangeTime makes the merged map count as unsaved, so the
                        // next save writes it under currentFilename.
                        if(result) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentFilename)) {
                        // canCopy is true, so entries recorded in the placeholder map while the
                        // file was loading are merged into the loaded map. If no map is published
                        // under the name, switchToCache starts another load instead.
                        switchToCache(filename, true);
                        if (filename.equals(nextFilename))
                            nextFilename = "";
                        // The merged result differs from the file on disk, so it is marked as
                        // changed to be saved later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if("com.draderen.aviciialbumoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FILENAME");

                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.draderen.aviciialbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FILENAME");

                if(intent.getBooleanExtra("com.draderen.aviciialbumoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
            else if("com.draderen.aviciialbumoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FILENAME");

                if(!intent.getBooleanExtra("com.draderen.aviciialbumoffline.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Example: a change at 5000 and a save that started at 4000 give true. After a save that
     * started at 6000 reports SAVED, the result is false until the next change. Both values start
     * at 0, so a fresh service reports false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called from onDestroy and whenever the last active download ends. It skips the save when
     * nothing changed since the last successful one.
     */
    private void saveCurrentCache() {
        if(hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * The builder is made once and reused, so progress updates only change its text and progress
     * bar. Its channel id "audio_cache" matches the channel that onCreate creates on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the map in use under the given name whether or not it has changed; the caller picks
     * the name.
     */
    private void requestSave(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * The intent carries only the filename, and the map is published under that name just before
     * the saver starts. A null or empty name, a null map, or a save already running for the same
     * name makes the call do nothing.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Context context = AudioCacheService.this;
            Intent intent = new Intent(context, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra("com.draderen.aviciialbumoffline.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            // Started as a foreground service through ContextCompat, which on Android O and later
            // requires the saver to call startForeground soon after it starts.
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Writes the flag "notfound_" plus the filename as true into the private preferences
     * "AudioCacheService", where mergeAndDeleteCache reads it. apply() writes to disk
     * asynchronously, and a null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes the named file current. When no map is published under the name, it publishes an empty
     * map and starts loading the file from disk. When a map exists, it reattaches this service's
     * listeners and, if canCopy is set, merges in the entries of the previous map.
     */
    private void switchToCache(String filename, boolean canCopy) {
        AudioCacheMap cache = getCacheMap(filename);
        if(cache == null) {
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = statusCallback;
            cacheMap = cache;
            putCacheMap(filename, cacheMap);
            // The loaded result is applied later by the loader receiver when LOADED arrives, which
            // is why currentFilename must already hold this name by then.
            loadCache(filename);
        }
        else {
            cache.deleteListener = mapListener;
            cache.statusListener = statusCallback;

            if(canCopy && cacheMap != null && cache != cacheMap)
                cache.mergeFrom(cacheMap);

            cacheMap = cache;
        }

        // Set after cacheMap so that the map and the name stay paired once the method returns.
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader for the name unless that same name is already loading; the outcome
     * comes back through AudioCacheLoaderReceiver. A null or empty name does nothing.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Context context = AudioCacheService.this;
            Intent intent = new Intent(context, AudioCacheLoader.class);
            intent.putExtra("com.draderen.aviciialbumoffline.extra.FILENAME", filename);
            loadingFilename = filename;
            context.startService(intent);

            if(filename.equals(nextFilename))
                nextFilename = "";
        }
    }

    /**
     * Every item status change counts as unsaved. It is broadcast with the status enum's name and
     * the item's file, then passed on to the external listener if there is one.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.draderen.aviciialbumoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.draderen.aviciialbumoffline.extra.STATUS", status.name());
            intent.putExtra("com.draderen.aviciialbumoffline.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);

            if(externalListener != null)
                externalListener.onStatusChanged(file, status);
        }
    };

    /**
     * Like the other broadcast helpers, it adds CATEGORY_DEFAULT, which a receiving IntentFilter
     * must also list for the intent to match.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.aviciialbumoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.aviciialbumoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.aviciialbumoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.aviciialbumoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.aviciialbumoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.aviciialbumoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.draderen.aviciialbumoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.aviciialbumoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.aviciialbumoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.draderen.aviciialbumoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the failing URI and a readable message; sendError below carries neither a message
     * nor a URI.
     */
    final void broadcastError(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.aviciialbumoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.aviciialbumoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.draderen.aviciialbumoffline.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.draderen.aviciialbumoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.aviciialbumoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // ==== AudioCacheController Interface ====

    @Override
    public final void setCurrentCache(String filename) {
        // With no map in use, it switches without merging. With a different current file, it
        // publishes and saves the old map, then switches without merging. With no current file
        // yet, it switches and merges, so items tracked before any file was chosen carry over.
        // Passing the current name does nothing.
        if(filename.length() > 0) {
            if(cacheMap == null) {
                switchToCache(filename, false);
            }
            else if(!filename.equals(currentFilename)) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    // The save must be requested before switching, because requestSave saves the
                    // cacheMap field, which switchToCache replaces.
                    putCacheMap(currentFilename, cacheMap);
                    requestSave(currentFilename);
                    switchToCache(filename, false);
                }
                else {
                    switchToCache(filename, true);
                }
            }
        }
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        if(cacheMap != null)
            return cacheMap.getItem(uri);
        else
            return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String uri) {
        if(cacheMap != null)
            return cacheMap.isTracked(uri);
        else
            return false;
    }

    @Override
    public final boolean isCached(String uri) {
        if(cacheMap != null)
            return cacheMap.isCached(uri);
        else
            return false;
    }

    @Override
    public final String getCachePath(String uri) {
        if(cacheMap != null)
            return cacheMap.getPath(uri);
        else
            return "";
    }

    /**
     * A null URI, or no pending downloads at all, counts as not pending.
     */
    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    @Override
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String uri) {
        if(cacheMap != null && uri != null && uri.length()>0) {
            CacheItem.Status status = cacheMap.getStatus(uri);
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent serviceIntent = new Intent("com.draderen.aviciialbumoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.draderen.aviciialbumoffline.extra.FROM_URI", uri);
                serviceIntent.putExtra("com.draderen.aviciialbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("com.draderen.aviciialbumoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(serviceIntent);
            }
        }
    }

    @Override
    public final void setCacheStatus(String uri, CacheItem.Status status) {
        if(cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    @Override
    public final void setCacheDownloaded(String uri, boolean downloaded) {
        if(cacheMap != null)
            cacheMap.setDownloaded(uri, downloaded);
    }

    @Override
    public final void setCacheProgress(String uri, int progress) {
        if(cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    @Override
    public final boolean deleteCache(String uri) {
        if(cacheMap != null && uri != null && uri.length() > 0 && BuildNumber.isSupported() && cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);
            // The map the item is in, kept for a result that comes after a cache switch or destroy.
            final AudioCacheMap map = cacheMap;

            if(path != null && path.length() > 0) {
                File file = new File(path);

                if(file.exists()) {
                    // Runs when the background delete ends and updates the captured map, then
                    // reports success as DELETED or failure as ERROR with the path in the message.
                    FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if(result) {
                                map.setDownloaded(uri, false);
                                map.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteFileTask.execute(path);
                } else {
                    // The file is already missing, so the item is reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public final void mergeAndDeleteCache(String filename) {
        if(filename.length() > 0) {
            boolean notfound = false;

            if(filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(preferences != null)
                    notfound = preferences.getBoolean("notfound_"+filename, false);
            }

            if(!notfound && !filename.equals(currentFilename)) {
                Context context = AudioCacheService.this;
                Intent intent = new Intent(context, AudioCacheLoader.class);
                intent.putExtra("com.draderen.aviciialbumoffline.extra.FILENAME", filename);
                intent.putExtra("com.draderen.aviciialbumoffline.extra.MERGE_AND_DELETE", true);
                context.startService(intent);
            }
        }
    }

    @Override
    public final boolean startDownload(String uri,
                                 boolean overwrite,
                                 boolean autoplay,
                                 PendingIntent autoplayIntent) {
        if(isPendingDownload(uri))
            return true;

        if(cacheMap != null && uri != null && uri.length()>0) {
            // A cached entry whose file no longer exists falls through and is downloaded again.
            if(!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                File file = new File(path);

                // The file is already there, so the item is marked READY and ALREADY_IN_CACHE is
                // broadcast with its path; nothing is counted as active.
                if(file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.draderen.aviciialbumoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.draderen.aviciialbumoffline.extra.FROM_URI", uri);
                    intent.putExtra("com.draderen.aviciialbumoffline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            if(BuildNumber.isSupported()) {
                // The service goes to the foreground and counts the download before handing it
                // off, so that the matching decrement on a result can never go below the start.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                // Makes sure the cache directory exists before a path inside it is given to the
                // downloader; the mkdirs result is not checked.
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();

                // The new path is stored on the item before the download starts, so the map
                // already points at the target file.
                String path = cacheMap.generatePath(uri);
                cacheMap.setPath(uri, path);

                Context context = AudioCacheService.this;
                Intent serviceIntent = new Intent(context, FileDownloader.class);
                serviceIntent.putExtra("com.draderen.aviciialbumoffline.extra.FROM_URI", uri);
                serviceIntent.putExtra("com.draderen.aviciialbumoffline.extra.TO_PATH", cacheMap.getPath(uri));
                serviceIntent.putExtra("com.draderen.aviciialbumoffline.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.draderen.aviciialbumoffline.extra.AUTOPLAY", autoplay);
                // The name of the current cache file travels with the request and comes back on
                // every result, so the downloader receiver can tell results for this file from
                // results for a file switched away from.
                serviceIntent.putExtra("com.draderen.aviciialbumoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                serviceIntent.putExtra("com.draderen.aviciialbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    serviceIntent.putExtra("com.draderen.aviciialbumoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                serviceIntent.putExtra("com.draderen.aviciialbumoffline.extra.OVERWRITE", overwrite);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("com.draderen.aviciialbumoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                context.startService(serviceIntent);
                // Added after the downloader is started, so a repeat request for the same URI now
                // returns early as pending.
                addPendingDownload(uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Creates the set on first use; adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String uri) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(uri);
    }

    /**
     * Reports deletions that an AudioCacheMap carries out: success as DELETED with the URI and
     * path, failure as ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean result) {
            if(result) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // ==== Service lifecycle ====

    @Override
    public void onCreate() {
        // Sets up the local broadcast manager, the notification channel, a map with this service's
        // status listener, and the four result receivers, each registered at most once.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. This one has low importance, is
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared EMPTY map, is replaced with a fresh one, so the status
        // listener is never attached to the shared instance.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusCallback;

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draderen.aviciialbumoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.draderen.aviciialbumoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.draderen.aviciialbumoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.draderen.aviciialbumoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.draderen.aviciialbumoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draderen.aviciialbumoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.draderen.aviciialbumoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.draderen.aviciialbumoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // With the receiver freshly registered, no save counts as in progress.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draderen.aviciialbumoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.draderen.aviciialbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.draderen.aviciialbumoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.draderen.aviciialbumoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // With the receiver freshly registered, no load counts as in progress.
                loadingFilename = "";
            }
        }

        // Receives the results of AudioCacheUpdater, which the downloader receiver starts for
        // downloads that belong to other cache files.
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draderen.aviciialbumoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.draderen.aviciialbumoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.draderen.aviciialbumoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.draderen.aviciialbumoffline.AudioCache.action.START")) {
            /* no-op */
        }
        else if(action.equals("com.draderen.aviciialbumoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0)
                filename = currentFilename;

            boolean checkIfChanged = intent.getBooleanExtra("com.draderen.aviciialbumoffline.extra.ONLY_IF_CHANGED", false);

            // If the name is still empty here, because no file is current, startSaving ignores the
            // request.
            if(!checkIfChanged || hasUnsavedChanges())
                requestSave(filename);
        }
        else if(action.equals("com.draderen.aviciialbumoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length()>0)
                filename = currentFilename;

            // Loading does not change the current file: the loader receiver applies a LOADED
            // result only if the name is currentFilename.
            loadCache(filename);
        }
        else if(action.equals("com.draderen.aviciialbumoffline.AudioCache.action.SET_ITEM")) {
            /* no-op */
        }
        else if(action.equals("com.draderen.aviciialbumoffline.AudioCache.action.DOWNLOAD")) {
            String itemUri = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.draderen.aviciialbumoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.draderen.aviciialbumoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.draderen.aviciialbumoffline.extra.AUTOPLAY_INTENT");

            startDownload(itemUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.draderen.aviciialbumoffline.AudioCache.action.DELETE")) {
            String itemUri = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FROM_URI");
            deleteCache(itemUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, through which clients call
        // the controller methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no result can reach a map that is being detached.
        // Clearing savingFilename also keeps the final save from being skipped as a duplicate of
        // an earlier save in progress.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saved before the map is detached and cleared, because saveCurrentCache uses cacheMap and
        // currentFilename.
        saveCurrentCache();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    //
    // Downloader
    //

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles FileDownloader results. A result is applied to the map in use when it is for the
         * current cache file or when the map already tracks its URI. Finishing, cancelling or
         * failing a pending download releases one active-download slot.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.AUDIO_CACHE_FILENAME");
            // Results for downloads started under another cache file are still applied here if the
            // map in use tracks the URI.
            boolean isOurCache = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if("com.draderen.aviciialbumoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FROM_URI");

                // The URI joins the pending set even when another instance or an earlier file
                // started it, but activeDownloads is not raised here.
                if(uri != null && uri.length() > 0 && (isOurCache || cacheMap.isTracked(uri))) {
                    String path = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.TO_PATH");

                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(uri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.draderen.aviciialbumoffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.draderen.aviciialbumoffline.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.draderen.aviciialbumoffline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if("com.draderen.aviciialbumoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(isOurCache || cacheMap.isTracked(uri)) {
                        String path = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.TO_PATH");

                        // The item is marked downloaded before its status changes, so anyone
                        // reacting to the DOWNLOADED status finds it already marked.
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // When the requester asked for autoplay, its PendingIntent is fired; a
                        // PendingIntent that has been cancelled is skipped without error.
                        if(intent.getBooleanExtra("com.draderen.aviciialbumoffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.draderen.aviciialbumoffline.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException ex) {
                                    /* no-op */
                                }
                            }
                        }

                        // Taken before the URI is removed from the set, since removal would make
                        // isPendingDownload return false.
                        boolean wasPendingDownload = isPendingDownload(uri) || isOurCache;

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(uri, path);

                        // Only downloads this service counted release a slot. When the last one
                        // ends, the changed map is saved and the notification is removed along
                        // with foreground state.
                        if(wasPendingDownload) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if(!isOurCache) {
                        // The original extras are copied and KEY and PATH are added. The updater's
                        // reply arrives through AudioCacheUpdaterReceiver, which finishes the
                        // pending-download bookkeeping for that URI.
                        String path = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.TO_PATH");
                        if(cacheFilename != null && cacheFilename.length() > 0 && uri != null &&
                                uri.length() > 0 && path != null && path.length() > 0) {
                            Intent serviceIntent = new Intent("com.draderen.aviciialbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.draderen.aviciialbumoffline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            serviceIntent.putExtra("com.draderen.aviciialbumoffline.extra.KEY", uri);
                            serviceIntent.putExtra("com.draderen.aviciialbumoffline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else if("com.draderen.aviciialbumoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isOurCache || cacheMap.isTracked(uri))) {
                    long progressBytes = intent.getLongExtra("com.draderen.aviciialbumoffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.draderen.aviciialbumoffline.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.TO_PATH");
                    String filename = "";

                    if(path != null) {
                        int delimiter = path.lastIndexOf('/');
                        if(delimiter < 0)
                            delimiter = path.lastIndexOf('\\');
                        if(delimiter >= 0)
                            filename = path.substring(delimiter+1);
                        else
                            filename = path;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.draderen.aviciialbumoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isOurCache || cacheMap.isTracked(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

                    if(isOurCache || isPendingDownload(uri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.draderen.aviciialbumoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isOurCache || cacheMap.isTracked(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.draderen.aviciialbumoffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.draderen.aviciialbumoffline.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        sendError();

                    if(isOurCache || isPendingDownload(uri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Registered in onCreate and removed in onDestroy; the record work itself is done by
     * AudioCacheUpdater.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater results, which are keyed by the KEY extra holding the URI instead
     * of FROM_URI. Only URIs still pending release a slot, so a result for a download not counted
     * here changes no counters.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.draderen.aviciialbumoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.KEY");
                if(uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.PATH");

                    // The updater's result carries the original download extras, so a requested
                    // autoplay fires here once the record is written to the other file.
                    if(intent.getBooleanExtra("com.draderen.aviciialbumoffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.draderen.aviciialbumoffline.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ex) {
                                /* no-op */
                            }
                        }
                    }

                    // A pending URI is removed and releases its slot, saving the cache when it was
                    // the last one. A URI that is not pending is still broadcast as downloaded,
                    // but no counter changes.
                    if(isPendingDownload(uri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads  = null;
                        }

                        broadcastDownloaded(uri, path);

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if("com.draderen.aviciialbumoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.KEY");
                // A cancelled update releases the pending slot but sends no broadcast of its own.
                if(uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads   = null;
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if("com.draderen.aviciialbumoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.KEY");
                // A failed update also releases the slot silently; the downloaded file was not
                // recorded in the other cache file.
                if(uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
