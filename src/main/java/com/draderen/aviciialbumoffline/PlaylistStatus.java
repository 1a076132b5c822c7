/*
 * Lists the states of loading, expanding and saving a playlist, each with its outcomes, plus
 * cancel states for loading and expanding.
 */
package com.draderen.aviciialbumoffline;

/**
 * Where a playlist manager is; stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
