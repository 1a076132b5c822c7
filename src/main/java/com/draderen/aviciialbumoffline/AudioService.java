/*
 * Both methods store the given playlist in one static field, so the latest call of either replaces
 * the other's.
 */
package com.draderen.aviciialbumoffline;

/**
 * The audio side of the app, told by the playlist managers of each loaded and each expanded
 * playlist. It keeps the playlist it was last told of.
 */
public class AudioService {
    private static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
