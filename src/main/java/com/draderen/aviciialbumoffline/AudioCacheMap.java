/*
 * Keeps cache items in insertion order behind a synchronized map and converts them to and from a
 * tab-separated text file. Any setter creates the URI's item on first touch, while getters hand
 * back a throwaway empty item for unknown URIs and so never add entries. Only status changes are
 * announced, through statusListener.
 */
package com.draderen.aviciialbumoffline;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI. The saver, loader and updater threads read and write it while the
 * service changes it on the main thread, so the map is synchronized.
 *
 * File format (UTF-8 text), one item a line, fields separated by tabs:
 * uri, status name, downloaded (true/false), progress, path.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    /**
     * Called from setStatus on whichever thread sets the status, and read without locking.
     */
    public AudioCacheController.StatusListener statusListener;

    /**
     * LinkedHashMap keeps the order in which items were first added, and write keeps that order in
     * the file; replacing an existing key keeps its old place.
     */
    private final Map<String, CacheItem> items = Collections.synchronizedMap(new LinkedHashMap<String, CacheItem>());

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a file written by write. A line that does not parse is an IOException.
     */
    public static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a line ending in an empty path,
                // e.g. "uri\tREADY\tfalse\t0\t", still splits into five.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5)
                    throw new IOException("Bad audio cache line: " + line);

                CacheItem item = new CacheItem();
                try {
                    // valueOf and parseInt both throw IllegalArgumentException kinds on bad text
                    // (parseInt a NumberFormatException), and each is turned into the IOException.
                    item.status = CacheItem.Status.valueOf(fields[1]);
                    item.progress = Integer.parseInt(fields[3]);
                } catch (IllegalArgumentException ex) {
                    throw new IOException("Bad audio cache line: " + line);
                }
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.path = fields[4];
                // If a URI is repeated in the file, the last line's values win.
                cache.items.put(fields[0], item);
            }
        } finally {
            // The reader is closed even when a bad line aborts the read, and the partly built map
            // is then dropped.
            reader.close();
        }
        return cache;
    }

    public void write(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        // The text is built under the map's lock, so the file shows one consistent set of items;
        // the slow file write runs after the lock is released.
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                text.append(entry.getKey()).append('\t').append(item.status.name()).append('\t')
                        .append(item.downloaded).append('\t').append(item.progress).append('\t')
                        .append(item.path).append('\n');
            }
        }

        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(text.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * Copies every item of other into this map; on a URI in both, other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // putAll iterates other's items, and a synchronized map needs its lock held for that;
        // afterwards both maps share the same CacheItem objects.
        synchronized (other.items) {
            items.putAll(other.items);
        }
    }

    public boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        CacheItem item = getItem(uri);
        // Both the flag and a non-empty path are needed; a path alone counts as not cached.
        return item.downloaded && item.path.length() > 0;
    }

    /**
     * The tracked item itself, or an empty one for an untracked URI.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is new on each call and never stored, so changing it has no effect on the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The item of uri, added to the map if it is not tracked yet.
     */
    private CacheItem track(String uri) {
        // Holding the lock across get and put stops two threads from each adding their own item
        // for the same URI.
        synchronized (items) {
            CacheItem item = items.get(uri);
            if (item == null) {
                item = CacheItem.empty();
                items.put(uri, item);
            }
            return item;
        }
    }

    public String getPath(String uri) {
        return getItem(uri).path;
    }

    public void setPath(String uri, String path) {
        track(uri).path = path;
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        // The listener runs after the item is updated, so a listener that calls getStatus sees the
        // new value.
        track(uri).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(uri, status);
    }

    public void setDownloaded(String uri, boolean downloaded) {
        track(uri).downloaded = downloaded;
    }

    public void setProgress(String uri, int progress) {
        track(uri).progress = progress;
    }

    /**
     * The map has no Context, so downloads go to a folder of the shared music directory.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the URI's hash and last segment, e.g.
     * ".../AudioCache/1a2b3c4d-track1.mp3" for "http://host/audio/track1.mp3", so that URIs ending
     * in the same name keep apart. The segment is encoded, as the cache file's lines hold the path.
     */
    public String generatePath(String uri) {
        // The name depends only on the URI string, so the same URI always maps to the same path.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "-"
                + Uri.encode(Uri.parse(uri).getLastPathSegment())).getAbsolutePath();
    }
}
