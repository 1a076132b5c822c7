/*
 * Deletes one file on a background thread and hands the result to the callback on the main thread.
 * Only paths[0] is used. The result is false when File.delete fails, including for a missing path.
 */
package com.draderen.aviciialbumoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path it is executed with off the main thread, and reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
