/*
 * Streams one HTTP resource into a file on the calling thread, blocking until done, and reports
 * progress through a listener that can also cancel.
 */
package com.draderen.aviciialbumoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class DownloadUtils {
    public interface ProgressListener {
        /**
         * Number of bytes between two onProgress calls.
         */
        int getProgressStep();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * Zero when the server does not tell the length.
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Fetches fromUri into toFile with an HTTP GET. An error status or a Content-Type listed in
     * unacceptableMimeTypes (e.g. "text/html" for an error page) is an IOException and no file is
     * written. Progress is reported every getProgressStep() bytes and once at the end. A file
     * not fetched whole, because onProgress returned true or the transfer failed, is deleted.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails here, before the output file is opened, so an
            // existing file at toFile is left as it was.
            if (status < 200 || status >= 300)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped, e.g. "Text/HTML; charset=UTF-8" becomes
                // "text/html", so the listed types must be lower case.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }

            // getContentLength is -1 when the length is unknown, hence the clamp to zero.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            boolean complete = false;
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // A report comes once at least a step has arrived since the last one, e.g. a step
                // of 100000 with full 8192-byte reads reports at 106496, then 212992.
                long nextProgress = listener.getProgressStep();
                long reportedBytes = -1;
                boolean stopped = false;
                int count;
                // stopped is checked before each read, so a true from onProgress ends the loop
                // without fetching more.
                while (!stopped && (count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextProgress) {
                        stopped = listener.onProgress(progressBytes);
                        reportedBytes = progressBytes;
                        nextProgress = progressBytes + listener.getProgressStep();
                    }
                }
                // Reports the final count unless the last report already had it; a zero-byte body
                // still gets one onProgress(0) here, since reportedBytes starts at -1.
                if (!stopped && reportedBytes != progressBytes)
                    stopped = listener.onProgress(progressBytes);
                // A true from this final report also counts as stopped, so even a fully fetched
                // file is then deleted.
                complete = !stopped;
            } finally {
                output.close();
                input.close();
                // complete stays false when a read or write throws, so a partial file is removed
                // before the exception leaves; a stop returns normally with the file gone.
                if (!complete)
                    toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
