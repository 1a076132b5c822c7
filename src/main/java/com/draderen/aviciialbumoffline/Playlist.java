package com.draderen.aviciialbumoffline;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String author;
    public String category;
    public String description;
    public String artwork;
    public String date;
    public String album;
    public String info;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
