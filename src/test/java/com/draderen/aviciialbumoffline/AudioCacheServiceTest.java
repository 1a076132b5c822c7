/*
 * Robolectric tests for AudioCacheService, driven through onStartCommand intents and direct calls
 * against a local HTTP server that serves a ten-byte body. Local broadcasts are gathered into
 * events as the last segment of the action plus any status. Work the service hands to started
 * services, such as downloads, saves, loads and deletes, only runs when a test calls runStarted,
 * so each test controls when that work happens and then checks the events, the cache items and the
 * files.
 */
package com.draderen.aviciialbumoffline;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name that the tests build.
     */
    private static final String P = "com.draderen.aviciialbumoffline.";
    /**
     * Ten bytes sent in two halves of five, so the progress maximum is 10 and a held /slow
     * response leaves a partial file on disk.
     */
    private static final byte[] BODY = "0123456789".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Holds /slow responses after their first half. It is counted down by the cancel test and by
     * tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * accept records the Accept header of the last request, and tests reset it to null to prove
     * that no request was made. base is the server root, built from the port the system chose.
     */
    private String lastError, accept, base;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        // /missing* answers 404, /page* an HTML page, /slow* waits for release after 5 bytes
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port, and base is read back from it once the server
        // starts.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Declares the full length even for /slow, whose second half may never be sent.
            ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, BODY.length);
            OutputStream out = ex.getResponseBody();
            out.write(BODY, 0, 5);
            // Flushing pushes the first five bytes to the client, so the cache file exists while a
            // /slow response is held.
            out.flush();
            try {
                if (path.startsWith("/slow"))
                    release.await(10, TimeUnit.SECONDS);
                out.write(BODY, 5, 5);
            } catch (Exception e) { /* client gone */ }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Each event is the last segment of the action plus the status extra, so a STATUS_CHANGE
        // broadcast with status QUEUED is recorded as STATUS_CHANGE:QUEUED.
        for (String a : asList("STATUS_CHANGE", "DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED", "ALREADY_IN_CACHE"))
            receive(P + "AudioCache.broadcast." + a, i -> {
                String s = i.getStringExtra(P + "extra.STATUS");
                events.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (s != null ? ":" + s : ""));
                // Keeps the message of the latest ERROR broadcast for the error-text assertions.
                if (i.getAction().endsWith("ERROR"))
                    lastError = i.getStringExtra(P + "extra.ERROR_MESSAGE");
            });
        // The service is created but never started, and tests call onStartCommand or its methods
        // directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        svc = controller.get();
    }

    @After
    public void tearDown() {
        // Lets a /slow handler that is still waiting finish before the server stops.
        release.countDown();
        controller.destroy();
        server.stop(0);
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void receive(String action, Consumer<Intent> consumer) {
        IntentFilter filter = new IntentFilter(action);
        // An intent matches only if all of its categories are in the filter, so this filter also
        // matches broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        };
        // Kept so that tearDown can unregister every receiver.
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private void idle() {
        // Runs the tasks posted to the main looper, which is where LocalBroadcastManager delivers
        // its queued broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: runs each started service's work, then delivers its broadcasts. */
    private void runStarted() throws Exception {
        StartApp.runStartedServices();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the looper each pass so
        // broadcasts from background threads arrive. The final assert turns a timeout into a
        // failure.
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void start(String action, String extra, String value) {
        svc.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** After a restart no map is registered, so the cache comes from its file. */
    private void restart(String filename) throws Exception {
        controller.destroy();
        // Finishes work the old service queued, such as a delete or a save, before the new service
        // is built.
        runStarted();
        AudioCacheService.putCacheMap(filename, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        svc = controller.get();
    }

    @Test
    public void downloadFetchesTrackSavesCacheAndLaterAnswersFromCache() throws Exception {
        // Selects cache c1, runs its queued work, and then clears the events that work produced.
        svc.setCurrentCache("c1");
        runStarted();
        events.clear();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int[] shownMax = {-1};
        // Reads the maximum of the download notification at each progress broadcast, which should
        // be the ten-byte length the server declares.
        receive(P + "FileDownloader.broadcast.PROGRESS", i -> shownMax[0] = shadowOf(nm)
                .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        String uri = base + "t1.mp3";

        assertTrue(svc.download(uri));
        runStarted();

        // A fresh download reports queued, downloading and downloaded, then the DOWNLOADED
        // broadcast, then a save of c1.
        assertEquals(asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED", "SAVED"), events);
        assertEquals("audio/*", accept);
        assertEquals(10, shownMax[0]);
        assertTrue(svc.isCached(uri));
        assertArrayEquals(BODY, Files.readAllBytes(new File(svc.getCachePath(uri)).toPath()));
        assertTrue(app.getFileStreamPath("c1").exists());

        events.clear();
        accept = null;
        // A second request for a cached URI is answered with READY and ALREADY_IN_CACHE, starts no
        // service and sends no request.
        svc.download(uri);
        idle();
        assertEquals(asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), events);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(accept);

        // The cache hit counts as no download, so the cache is saved when the next one ends.
        events.clear();
        svc.download(base + "t1b.mp3");
        runStarted();
        assertTrue(events.toString(), events.contains("SAVED"));
    }

    @Test
    public void overwriteOrAnotherUriWithTheSameFileNameFetchesAnew() throws Exception {
        String uri = base + "t9.mp3", other = base + "other/t9.mp3";
        svc.download(uri);
        runStarted();
        accept = null;
        // With OVERWRITE set, a cached URI is fetched again, as the Accept header proves.
        svc.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.OVERWRITE", true), 0, 1);
        runStarted();
        assertEquals("audio/*", accept);

        accept = null;
        // Same file name under another path gets its own cache path and its own fetch.
        svc.download(other);
        runStarted();
        assertEquals("audio/*", accept);
        assertNotEquals(svc.getCachePath(uri), svc.getCachePath(other));
    }

    @Test
    public void notFoundOrHtmlAnswerEndsInError() throws Exception {
        // Both a 404 and an HTML answer end in ERROR, with a message naming the cause, and leave
        // no file behind.
        for (String name : asList("missing2.mp3", "page2.mp3")) {
            String uri = base + name;
            start("DOWNLOAD", "FROM_URI", uri);
            runStarted();
            assertEquals(CacheItem.Status.ERROR, svc.getCacheItem(uri).status);
            assertTrue(events.contains("ERROR"));
            assertTrue(lastError, lastError.contains(name.startsWith("missing") ? "404" : "text/html"));
            assertFalse(new File(svc.getCachePath(uri)).exists());
            events.clear();
        }
    }

    @Test
    public void cancelStopsDownloadInFlightAndRemovesPartialFile() throws Exception {
        String uri = base + "slow3.mp3";
        svc.download(uri);
        // The downloader is driven by hand, not through runStarted, so that it is still running
        // while the /slow response is held.
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        File file = new File(svc.getCachePath(uri));
        await(() -> file.exists() && svc.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);

        svc.cancelDownload(uri);
        // cancelDownload queues a second intent for the downloader, which then stops itself.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Letting the held response go is what allows the partial file to be removed.
        release.countDown();

        await(() -> !file.exists());
        assertEquals(CacheItem.Status.CANCELLED, svc.getCacheItem(uri).status);

        // A cancel that comes after its download ended changes nothing.
        String done = base + "t3.mp3";
        svc.download(done);
        svc.cancelDownload(done);
        runStarted();
        assertEquals(CacheItem.Status.DOWNLOADED, svc.getCacheItem(done).status);
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = base + "t4.mp3";
        svc.download(uri);
        runStarted();
        File file = new File(svc.getCachePath(uri));
        assertTrue(file.exists());

        // A delete reports DELETED, removes the file and resets the item to READY, so the URI is
        // no longer cached.
        start("DELETE", "FROM_URI", uri);
        await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, svc.getCacheItem(uri).status);
        assertFalse(svc.isCached(uri));

        // A delete that ends after the service is gone still resets its item in the cache.
        String late = base + "t4b.mp3";
        svc.download(late);
        runStarted();
        File lateFile = new File(svc.getCachePath(late));
        start("DELETE", "FROM_URI", late);
        // Restarting straight after queuing the delete: the file is still removed.
        restart("");
        await(() -> !lateFile.exists());
    }

    @Test
    public void savedCacheLoadsBackWithItsItems() throws Exception {
        svc.setCurrentCache("c5");
        String uri = base + "t5.mp3";
        svc.download(uri);
        runStarted();
        String path = svc.getCachePath(uri);
        // The progress is changed after the download so the save must carry it.
        svc.setCacheProgress(uri, 70);
        events.clear();

        // An explicit SAVE_CACHE sends only SAVED.
        start("SAVE_CACHE", "FILENAME", "");
        runStarted();
        assertEquals(asList("SAVED"), events);

        // Reloading c5 into a new service brings back the item's path, status and progress.
        restart("c5");
        svc.setCurrentCache("c5");
        runStarted();
        assertTrue(events.contains("LOADED"));
        assertTrue(svc.isCached(uri));
        assertEquals(path, svc.getCachePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, svc.getCacheItem(uri).status);
        assertEquals(70, svc.getCacheItem(uri).progress);
    }

    @Test
    public void saveOnlyIfChangedWaitsForAChange() throws Exception {
        svc.setCurrentCache("c5b");
        runStarted();
        events.clear();
        Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // With no change since the last save, ONLY_IF_CHANGED starts no service.
        svc.onStartCommand(onlyIfChanged, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        svc.setCacheStatus(base + "t5b.mp3", CacheItem.Status.QUEUED);
        svc.onStartCommand(onlyIfChanged, 0, 3);
        // A change made while the saver writes is still unsaved after it.
        Thread.sleep(2);
        svc.setCacheStatus(base + "t5c.mp3", CacheItem.Status.QUEUED);
        runStarted();
        assertTrue(events.contains("SAVED"));
        svc.onStartCommand(onlyIfChanged, 0, 4);
        // The later change is still unsaved, so another ONLY_IF_CHANGED save is started.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeAndDeleteJoinsOldItemsAndDeletesOldFile() throws Exception {
        String oldUri = base + "t6.mp3", curUri = base + "u6.mp3";
        svc.setCurrentCache("old6");
        // old6 gets a CANCELLED item, and then cur6 becomes current with a QUEUED item. The
        // runStarted below writes old6 to disk.
        svc.setCacheStatus(oldUri, CacheItem.Status.CANCELLED);
        svc.setCurrentCache("cur6");
        svc.setCacheStatus(curUri, CacheItem.Status.QUEUED);
        runStarted();
        File old = app.getFileStreamPath("old6");
        assertTrue(old.exists());
        assertFalse(svc.isTracked(oldUri));

        // The merge adds old6's item to the current cache, keeps cur6's own item and deletes the
        // old6 file. A second merge of the same name starts nothing.
        svc.mergeAndDeleteCache("old6");
        runStarted();
        assertEquals(CacheItem.Status.CANCELLED, svc.getCacheItem(oldUri).status);
        assertTrue(svc.isTracked(curUri));
        await(() -> !old.exists());

        svc.mergeAndDeleteCache("old6");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        String uri = base + "t7.mp3";
        svc.setCurrentCache("a7");
        // The download starts under a7 but ends after b7 is current.
        svc.download(uri);
        svc.setCurrentCache("b7");
        runStarted();
        assertTrue(events.contains("DOWNLOADED"));
        // The finished download is not added to b7, yet reloading a7 shows it as cached and
        // downloaded.
        assertFalse(svc.isTracked(uri));

        restart("a7");
        svc.setCurrentCache("a7");
        runStarted();
        assertTrue(svc.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, svc.getCacheItem(uri).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundControllerAnswersFromCurrentMapAndBroadcastsStatus() {
        // The binder hands back the service as an AudioCacheController.
        AudioCacheController cache = ((ServiceBinder<AudioCacheController>) controller.get().onBind(new Intent())).getService();
        String uri = base + "t8.mp3";
        assertFalse(cache.isTracked(uri));
        // An untracked URI reports a READY item.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).status);

        cache.setCacheStatus(uri, CacheItem.Status.QUEUED);
        cache.setCacheProgress(uri, 40);
        cache.setCacheDownloaded(uri, true);
        idle();
        // Only setCacheStatus sends a broadcast; setting progress and the downloaded flag do not.
        assertEquals(asList("STATUS_CHANGE:QUEUED"), events);
        assertTrue(cache.isTracked(uri));
        // The downloaded flag alone does not make the URI cached, and getCachePath answers an
        // empty string.
        assertFalse(cache.isCached(uri));
        assertEquals("", cache.getCachePath(uri));
        assertEquals(40, cache.getCacheItem(uri).progress);
        assertTrue(cache.getCacheItem(uri).downloaded);
    }

    @Test
    public void missingOrBadCacheFileIsAnErrorButAMissingMergeIsOnlyRemembered() throws Exception {
        // A file whose text does not parse as a cache.
        try (FileWriter bad = new FileWriter(app.getFileStreamPath("bad9"))) {
            bad.write("not a cache file\n");
        }
        for (String name : asList("none9", "bad9")) {
            start("LOAD_CACHE", "FILENAME", name);
            runStarted();
            // A missing cache file and a bad one each send only ERROR.
            assertEquals(asList("ERROR"), events);
            events.clear();
        }

        svc.mergeAndDeleteCache("gone9");
        runStarted();
        // Merging a cache with no file sends nothing, and the second merge of the same name starts
        // no service, so the miss is remembered.
        assertEquals(asList(), events);
        svc.mergeAndDeleteCache("gone9");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadReportsEachStepAndDeletesFileWhenStopped() throws Exception {
        File file = new File(app.getCacheDir(), "d10");
        for (boolean stop : new boolean[] {false, true}) {
            List<Long> reports = new ArrayList<>();
            long[] total = {0};
            // Progress step 4 over a ten-byte body. The listener returns stop, so the first run
            // goes to the end and the second stops at the first report.
            DownloadUtils.download(base + "d10.mp3", file, null, null, new DownloadUtils.ProgressListener() {
                public int getProgressStep() { return 4; }
                public boolean onProgress(long bytes) { reports.add(bytes); return stop; }
                public void setTotalBytes(long bytes) { total[0] = bytes; }
            });
            // The total is set from the declared length in both runs.
            assertEquals(10, total[0]);
            assertEquals(!stop, file.exists());
            if (stop) {
                // Stopping at the first report deletes the file.
                assertEquals(1, reports.size());
            } else {
                assertEquals(10L, (long) reports.get(reports.size() - 1));
                // A full run ends with a report of all 10 bytes and never reports the same count
                // twice.
                assertEquals(reports.size(), new HashSet<>(reports).size());
            }
        }
    }
}
