/*
 * A plain holder for five tag strings, each null until assigned.
 */
package com.draderen.aviciialbumoffline;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String year;
}
