/*
 * Mutable track record: AudioScreen shows and renames title, and reads tags from fileName, where
 * null or empty means there is no file.
 */
package com.draderen.aviciialbumoffline;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String title;
    public String fileName;
    public String description;
    public String trackType;

    public AudioItem(String title, String fileName, String description, String trackType) {
        this.title = title;
        this.fileName = fileName;
        this.description = description;
        this.trackType = trackType;
    }
}
