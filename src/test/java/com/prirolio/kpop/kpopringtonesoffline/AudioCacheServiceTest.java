/*
 * Tests AudioCacheService by sending it intents through Robolectric, with a loopback HTTP server
 * standing in for the track host. The service only starts its worker IntentServices
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater). runNext takes the next
 * start of one of them off the application's started-service queue, runs its onHandleIntent on the
 * test thread, then idles the main looper so the local broadcasts reach the broadcasts list. Tests
 * therefore follow one order: send or call the service, run the worker that was started, then read
 * broadcasts, cache items and files.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the service's actions, extras and broadcast names, so the strings below can
     * be built from it.
     */
    private static final String P = "com.prirolio.kpop.kpopringtonesoffline.";
    /**
     * Body served for every audio request, 20000 bytes, and compared byte for byte with the
     * downloaded file.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds the response to a "slow" path after its first 1000 bytes until a test or tearDown
     * counts it down.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server is
        // up.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths containing "missing" get a 404 with length -1, which means no response body;
            // all others get 200 with a fixed length of 20000.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("missing") ? -1 : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A slow path sends 1000 bytes and flushes them so the client is mid-download,
                // then waits on the gate for up to 10 seconds.
                if (path.contains("slow")) {
                    out.write(SONG, 0, 1000);
                    out.flush();
                    slowGate.await(10, TimeUnit.SECONDS);
                }
                // Writes the rest: for a slow path offset 1000 and 19000 bytes, otherwise offset 0
                // and all 20000.
                out.write(SONG, path.contains("slow") ? 1000 : 0, path.contains("slow") ? SONG.length - 1000 : SONG.length);
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // Registers every cache broadcast the tests read, so lastBroadcast can find any of them in
        // arrival order.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent filter matches only if it holds every category the intent carries, so
        // broadcasts tagged with the default category need it here too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create() runs here; nothing reaches onStartCommand until a test sends an intent.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Releases any server handler still parked on the gate before the server stops, so no
        // handler is left waiting out its 10 seconds.
        slowGate.countDown();
        server.stop(0);
        // The cache map is static to the service class, so null is put for both file names used
        // below to keep one test's map out of the next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio260622_cache.dat", null);
    }

    private void send(String action, String uri) {
        // An explicit component plus an action, the way the service is started; the URI travels in
        // the FROM_URI extra.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        controller.withIntent(intent.putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 1);
    }

    /**
     * Goes through onBind as a client would; the binder's serviceRef yields the service seen
     * through its CacheController interface.
     */
    private CacheController bind() {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        return binder.serviceRef.get();
    }

    /** The next service the app started, skipping others; null if none of that class. */
    private Intent nextStarted(Class<?> cls) {
        // getNextStartedService removes each intent it returns, so starts of other classes skipped
        // here are gone for later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the next start of an IntentService on this thread, then delivers its broadcasts. */
    private void runNext(Class<? extends android.app.IntentService> cls) {
        Intent intent = nextStarted(cls);
        assertNotNull(cls.getSimpleName() + " was not started", intent);
        // The worker is created with its start intent but never started; onHandleIntent is called
        // directly so the job finishes before the next line.
        android.app.IntentService worker = Robolectric.buildService(cls, intent).create().get();
        if (worker instanceof FileDownloader) ((FileDownloader) worker).onHandleIntent(intent);
        if (worker instanceof AudioCacheLoader) ((AudioCacheLoader) worker).onHandleIntent(intent);
        if (worker instanceof AudioCacheSaver) ((AudioCacheSaver) worker).onHandleIntent(intent);
        if (worker instanceof AudioCacheUpdater) ((AudioCacheUpdater) worker).onHandleIntent(intent);
        // Broadcasts sent by the worker are posted to the main looper; idling it delivers them to
        // the receiver registered in setUp.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String action) {
        // Walks backwards so the most recent broadcast of that action wins when a test produced
        // several.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) return broadcasts.get(i);
        }
        return null;
    }

    private String download(String name) {
        send("DOWNLOAD", base + name);
        runNext(FileDownloader.class);
        // The returned cache path lets tests check whether the file exists afterwards, including
        // after a failed download.
        return service.getCachePath(base + name);
    }

    @Test
    public void downloadsATrackAndAutoplaysIt() throws Exception {
        PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", base + "song.mp3").putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        controller.withIntent(intent).startCommand(0, 1);
        // Right after the start command the item is QUEUED and a foreground notification is up,
        // before any worker has run.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem(base + "song.mp3").status);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        runNext(FileDownloader.class);

        CacheItem item = service.getCacheItem(base + "song.mp3");
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals(item.fileName, lastBroadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // With AUTOPLAY set, finishing the download fires the autoplay PendingIntent, which opens
        // MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackAlreadyCachedIsNotFetchedAgainAndLeavesNoNotification() {
        String path = download("song.mp3");

        // The second request is answered straight away with ALREADY_IN_CACHE; no worker is run
        // here.
        send("DOWNLOAD", base + "song.mp3");

        assertEquals(path, lastBroadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(base + "song.mp3").status);
        assertNull(nextStarted(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadIsReportedWithItsMessage() {
        // The server answers 404 for this path, and the error message must carry that code.
        String path = download("missing.mp3");

        Intent error = lastBroadcast("ERROR");
        assertEquals(base + "missing.mp3", error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(base + "missing.mp3").status);
        assertFalse(service.isDownloaded(base + "missing.mp3"));
        assertFalse(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedTrack() {
        String path = download("song.mp3");
        // Deletion runs in an AsyncTask; the paused executor holds its background work until
        // runAll, then idling the main looper delivers its result and broadcast.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);

        send("DELETE", base + "song.mp3");
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(base + "song.mp3"));
        // After a delete the item returns to READY and is no longer marked downloaded.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(base + "song.mp3").status);
        assertEquals(path, lastBroadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void savesTheCacheMapAndLoadsItInANewService() {
        service.setCurrentFile("audio_cache.dat");
        // setCurrentFile starts a loader; it runs here while no saved file exists yet, so the
        // later download lands in an empty map.
        runNext(AudioCacheLoader.class);  // no file yet
        download("song.mp3");
        // The download starts a saver, which runNext asserts before it writes audio_cache.dat.
        runNext(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", lastBroadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        controller.destroy();
        // Clears the static map so the new service cannot see the track from memory, only from the
        // saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentFile("audio_cache.dat");
        // Before the loader runs the track is unknown, so the true result below can only come from
        // the loaded file.
        assertFalse(service.isDownloaded(base + "song.mp3"));
        runNext(AudioCacheLoader.class);

        assertNotNull(lastBroadcast("LOADED"));
        assertTrue(bind().isDownloaded(base + "song.mp3"));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        send("DOWNLOAD", base + "slow.mp3");
        Intent job = nextStarted(FileDownloader.class);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, job).create();
        // startCommand hands the job to the IntentService's own worker thread, which blocks on the
        // slow response, so the cancel below can reach it while it reads.
        downloader.startCommand(0, 1);

        bind().cancelDownload(base + "slow.mp3");
        // cancelDownload starts FileDownloader again with the cancel, delivered as start id 2 to
        // the running downloader.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        slowGate.countDown();
        // Polls for up to 500 times 20 ms, about 10 seconds, idling the main looper each time so
        // the worker's status broadcasts are applied.
        for (int i = 0; i < 500 && service.getCacheItem(base + "slow.mp3").status != CacheItem.CacheStatus.CANCELLED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(base + "slow.mp3").status);
        // The partial file at the job's TO_PATH must be gone after the cancel.
        assertFalse(new File(job.getStringExtra(P + "extra.TO_PATH")).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsMarkedInThatFile() throws Exception {
        service.setCurrentFile("audio_cache.dat");
        send("DOWNLOAD", base + "song.mp3");
        // The job intent is taken while audio_cache.dat is current; the current file changes
        // before the job runs.
        Intent job = nextStarted(FileDownloader.class);
        service.setCurrentFile("Audio260622_cache.dat");
        Robolectric.buildService(FileDownloader.class, job).create().get().onHandleIntent(job);
        shadowOf(Looper.getMainLooper()).idle();

        // The finished download does not show up in the new current map; an AudioCacheUpdater is
        // started instead to record it.
        assertFalse(service.isDownloaded(base + "song.mp3"));
        runNext(AudioCacheUpdater.class);

        assertNotNull(lastBroadcast("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Loads audio_cache.dat into a fresh map to prove the updater wrote the download into the
        // older file.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, "audio_cache.dat", new CancelSignalImpl());
        assertTrue(saved.isDownloaded(base + "song.mp3"));
    }

    // The rules the jobs rest on.

    @Test
    public void withoutANetworkNothingIsDownloadedNorDeletedAndNoNotificationStays() {
        String path = download("song.mp3");
        // With no active network, start and delete requests are refused.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Both calls return false, no downloader is started and the cached file stays in place.
        assertFalse(bind().startDownload(base + "other.mp3", false, false, null));
        assertFalse(bind().deleteCache(base + "song.mp3"));
        assertNull(nextStarted(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(new File(path).exists());
        assertFalse(ConnectivityChecker.isWifiConnected());
    }

    @Test
    public void aPageServedInsteadOfAudioIsRejected() {
        // The .html path is served as text/html with status 200, and the error message must name
        // that content type.
        String path = download("page.html");

        assertTrue(lastBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(service.isDownloaded(base + "page.html"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void aCancelOnlyStopsTheDownloadQueuedBeforeIt() {
        send("DOWNLOAD", base + "song.mp3");
        Intent job = nextStarted(FileDownloader.class);
        // A cancel naming the same URI as the queued job, handled by the same downloader before
        // the job.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "song.mp3");
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, job).create().get();
        downloader.onHandleIntent(cancel);  // a cancel for a download already done comes off the queue
        downloader.onHandleIntent(job);
        shadowOf(Looper.getMainLooper()).idle();

        // The earlier cancel did not stop the later job: the track still ends downloaded.
        assertTrue(service.isDownloaded(base + "song.mp3"));
    }

    @Test
    public void aLoadRunningWhenTheLoaderIsDestroyedEndsCancelled() throws Exception {
        // Saves an empty map first so the loader finds a file to open.
        new AudioCacheMap(null).save(app, "audio_cache.dat");
        service.setCurrentFile("audio_cache.dat");
        Intent load = nextStarted(AudioCacheLoader.class);
        // The subclass destroys the service inside openFileInput, so the load is already running
        // when onDestroy arrives.
        AudioCacheLoader loader = new AudioCacheLoader() {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                onDestroy();  // a cancel's stopSelf destroys the service while its worker reads
                return super.openFileInput(name);
            }
        };
        // ServiceController.of attaches this hand-built instance to the application before it is
        // used.
        ServiceController.of(loader, load).create();
        loader.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        // The load ends with CANCELLED naming the file, and no LOADED is sent.
        assertEquals("audio_cache.dat", lastBroadcast("CANCELLED").getStringExtra(P + "extra.FILENAME"));
        assertNull(lastBroadcast("LOADED"));
    }

    @Test
    public void theLoaderIgnoresTheQueuedCancel() {
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        // A CANCEL handled by the loader produces no broadcast at all.
        loader.onHandleIntent(new Intent(P + "AudioCacheLoader.action.CANCEL"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void aMergeKeepsADownloadedEntryAgainstOneNotDownloaded() {
        // The loaded map marks "a" downloaded with a path; the map in use has "a" only with status
        // STOPPED plus a downloaded "b".
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setDownloaded("a", true);
        loaded.setPath("a", "/files/a.mp3");
        AudioCacheMap inUse = new AudioCacheMap(null);
        inUse.setStatus("a", CacheItem.CacheStatus.STOPPED);
        inUse.setDownloaded("b", true);

        // After merging, "a" keeps its downloaded flag and path, and "b" is taken over from the
        // map in use.
        loaded.mergeFrom(inUse);

        assertTrue(loaded.isDownloaded("a"));
        assertEquals("/files/a.mp3", loaded.getPath("a"));
        assertTrue(loaded.isDownloaded("b"));
    }
}
