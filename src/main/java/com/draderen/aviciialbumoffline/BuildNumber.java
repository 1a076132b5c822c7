/*
 * Compares the running SDK level with Jelly Bean's, and is true on that level and every later one.
 */
package com.draderen.aviciialbumoffline;

import android.os.Build;

public final class BuildNumber {
    /**
     * The cache runs on the builds the manifest's minSdkVersion (16) admits.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
