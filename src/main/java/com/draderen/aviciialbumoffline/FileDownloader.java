/*
 * Downloads files in a background IntentService and reports each stage through local broadcasts.
 * onStartCommand runs on the main thread for every intent: it handles CANCEL requests at once by
 * flagging the running download, then queues the intent. onHandleIntent then takes queued requests
 * one at a time on the worker thread, records their URI and timestamp for cancel matching, and
 * calls downloadFile. downloadFile tries to hold a Wi-Fi lock while DownloadUtils fetches the
 * file, and a DownloadProgressListener sends progress and hands back the shared cancel flag. Each
 * broadcast carries the request's extras plus its own result keys.
 */
package com.draderen.aviciialbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Set on the main thread by a cancel or by onDestroy, and read on the worker thread after
     * downloadFile returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, which runs before any intent arrives, so every broadcast helper can
     * rely on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the latest download; a new one is made for each downloadFile call, and the main
     * thread reaches it to flag a cancel.
     */
    DownloadProgressListener progressListener;

    /**
     * Parameters of the current download, used to match incoming cancel actions
     */
    private volatile String fromUri;
    /**
     * Request time of the current download; 0 means none was given, which turns off the age check
     * in onStartCommand.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null for a null URI or path, or after an IOException that has already been broadcast
     * as ERROR. If the file exists and overwrite is false, the existing file is returned untouched
     * and later reported as downloaded. A file name that cannot be guessed throws instead of
     * returning null.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent extras) {
        if (fromUri == null || toPath == null)
            return null;

        File saveFile = new File(toPath);
        // A directory target takes its file name from the URL, e.g. a URI ending in /track.mp3
        // saved into a folder gives folder/track.mp3.
        if (saveFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                saveFile = new File(saveFile, filename);
            }
        }

        if (overwrite || !saveFile.exists()) {

            WifiManager.WifiLock wifiLock = null;
            try {
                wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }

                String toFilePath = saveFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.draderen.aviciialbumoffline.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (extras != null)
                    broadcastIntent.putExtras(extras.getExtras());
                broadcastIntent.putExtra("com.draderen.aviciialbumoffline.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.draderen.aviciialbumoffline.extra.TO_PATH", toFilePath);
                // DOWNLOADING goes out before the transfer starts and carries the absolute target
                // path.
                broadcastManager.sendBroadcast(broadcastIntent);
                // A fresh listener for each download, holding a copy of the request intent so its
                // progress broadcasts carry the request's extras.
                progressListener = new DownloadProgressListener(fromUri, new Intent(extras));
                DownloadUtils.download(fromUri, saveFile, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage(), extras);
                // Null tells onHandleIntent not to send DOWNLOADED, since ERROR was just sent.
                saveFile = null;
            } finally {
                // Released on every path, errors included, so the lock does not outlive the
                // transfer.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }

        return saveFile;
    }
    /**
     * Each broadcast helper copies the request's extras first and then writes its own keys, so its
     * FROM_URI and result values win over same-named keys from the request.
     */
    private void sendCancelledBroadcast(String fromUri, Intent extras) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.draderen.aviciialbumoffline.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            broadcastIntent.putExtras(extras.getExtras());
        broadcastIntent.putExtra("com.draderen.aviciialbumoffline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String message, Intent extras) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.draderen.aviciialbumoffline.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            broadcastIntent.putExtras(extras.getExtras());
        broadcastIntent.putExtra("com.draderen.aviciialbumoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.draderen.aviciialbumoffline.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Turns DownloadUtils progress into PROGRESS broadcasts and returns the cancel flag, which
     * onDestroy and onStartCommand set from the main thread.
     */
    private final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getProgressStep() {
            // Until setTotalBytes runs, the total is 0 and the 2 MiB floor applies. A 100 MiB file
            // gives 5 MiB steps; a 10 MiB file gives 512 KiB, which is raised to 2 MiB.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024); // 5% of total, at least 2MB
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and true is returned to the caller.
            if (!cancelled)
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, intent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent extras) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.draderen.aviciialbumoffline.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            broadcastIntent.putExtras(extras.getExtras());
        broadcastIntent.putExtra("com.draderen.aviciialbumoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.draderen.aviciialbumoffline.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.draderen.aviciialbumoffline.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener, so a download still running on the worker
        // thread sees the cancel through the listener, and onHandleIntent reports CANCELLED when
        // downloadFile returns.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand, and is queued here only so the service stops
        // when its work is done.
        if ("com.draderen.aviciialbumoffline.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Kept in fields so onStartCommand, on the main thread, can match cancel requests against
        // the current download.
        fromUri = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.draderen.aviciialbumoffline.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypesList = intent.getStringArrayListExtra("com.draderen.aviciialbumoffline.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so only an explicit false keeps an existing file.
        boolean overwrite = intent.getBooleanExtra("com.draderen.aviciialbumoffline.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypesList, overwrite, intent);
        // Cancel is checked first, so a cancelled download is never reported as done even if a
        // file came back. A null file without a cancel means ERROR was already sent.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
        } else if (toFile != null) {
            sendDoneBroadcast(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    private void sendDoneBroadcast(String fromUri, String toPath, Intent extras) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.draderen.aviciialbumoffline.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            broadcastIntent.putExtras(extras.getExtras());
        broadcastIntent.putExtra("com.draderen.aviciialbumoffline.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.draderen.aviciialbumoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.draderen.aviciialbumoffline.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.draderen.aviciialbumoffline.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.draderen.aviciialbumoffline.extra.TIMESTAMP", 0L);
                    boolean isValidTimestamp = true;
                    // A cancel older than the current request is ignored, e.g. a cancel stamped
                    // 900 against a download stamped 1000. A zero on either side skips this check.
                    if (timestamp != 0L && this.timestamp != 0L && timestamp < this.timestamp)
                        isValidTimestamp = false;
                    // A cancel with no URI stops whatever is running. Otherwise the URI must be
                    // non-empty and equal the current one, and the timestamp must pass the check
                    // above.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isValidTimestamp)) {
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        // Reports the URI of the current download rather than the request's, which
                        // may be null.
                        sendCancelledBroadcast(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // The intent, CANCEL included, is then queued for onHandleIntent as usual.
        return super.onStartCommand(intent, flags, startId);
    }
}
