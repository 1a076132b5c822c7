/*
 * AudioScreen's reading thread posts here through runOnUiThread.
 */
package com.draderen.aviciialbumoffline;

/**
 * Gets the tags read for a track, on the main thread.
 */
public interface DialogCallback {
    void onTrackInfo(TrackInfo info);
}
