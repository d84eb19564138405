/*
 * Robolectric tests of AudioCacheService downloads, cancels, saves and reloads against a local
 * HttpServer. Each test starts from a service that has selected audio_cache.dat with no saved
 * file. It then drives the service through ServiceDriver until an expected broadcast or cache
 * state appears. The server offers a full episode, an HTML page under an mp3 name, and a download
 * that stalls halfway until the release latch opens.
 */
package com.mivorio.dev711371.app852507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Broadcast action prefixes and the extra prefix the service uses, from which the tests build
     * full names.
     */
    private static final String CACHE = "com.mivorio.dev711371.app852507.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.mivorio.dev711371.app852507.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev711371.app852507.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the second half of /slow.mp3 back until counted down, which keeps that download in
     * DOWNLOADING.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceDriver driver;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/episode.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed length of 3,000,000 bytes gives the downloader a total to report in
            // TOTAL_BYTES.
            exchange.sendResponseHeaders(200, 3_000_000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3_000_000]);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // An HTML content type under an .mp3 path, which the download refuses; a length of 0
            // makes HttpServer send an empty chunked body.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces 2048 bytes but sends only 1024, flushes them so they reach the client,
            // then waits on the latch before sending the rest.
            exchange.sendResponseHeaders(200, 2048);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                release.await();
                out.write(new byte[1024]);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set if the server thread is interrupted while it waits.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://" + loopback.getHostName() + ":" + server.getAddress().getPort();

        for (String file : new String[] {"audio_cache.dat", "Podcast34608_cache.dat"}) {
            // Both cache file names are registered before the service is created, as the reload in
            // the last test does for a fresh process.
            AudioCacheService.registerCache(file, null);
        }
        NetworkUtils.setContext(app);
        // The driver records these broadcast actions so that tests can wait on them.
        driver = new ServiceDriver(CACHE + "DOWNLOADED", CACHE + "ERROR", CACHE + "LOADED", CACHE + "DELETED",
                DOWNLOADER + "PROGRESS", "com.mivorio.dev711371.app852507.AudioCacheSaver.broadcast.SAVED");
        // As the pages do: start the service, then select the current cache file.
        cache = driver.get(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        // No cache file is saved yet: its load ends in a plain ERROR.
        driver.runUntil(() -> driver.broadcast(CACHE + "ERROR") != null);
        // Broadcasts from setup are dropped, so each test sees only its own.
        driver.broadcasts.clear();
    }

    @After
    public void tearDown() {
        // The latch is opened first so that a /slow.mp3 handler still waiting can finish before
        // the server stops.
        release.countDown();
        driver.destroyAll();
        server.stop(0);
    }

    @Test
    public void aDownloadReportsItsProgress() {
        cache.download(base + "/episode.mp3", false);
        // Waits for completion, then checks a PROGRESS broadcast: its total matches the
        // 3,000,000-byte length and some bytes were counted.
        driver.runUntil(() -> driver.broadcast(CACHE + "DOWNLOADED") != null);
        Intent progress = driver.broadcast(DOWNLOADER + "PROGRESS");
        assertEquals(3_000_000, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) > 0);
    }

    @Test
    public void aCachedEpisodeIsNotFetchedAgainAndItsDeleteOutlivesTheService() {
        String uri = base + "/episode.mp3";
        cache.download(uri, false);
        driver.runUntil(() -> driver.broadcast(CACHE + "DOWNLOADED") != null);
        // Already in the cache: no download starts, so no download notification stays.
        assertTrue(cache.download(uri, false));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The path is read before the delete so the test can check the file afterwards.
        String path = cache.getCachedPath(uri);
        assertTrue(cache.deleteCache(uri));
        // The service is destroyed right after deleteCache, yet the DELETED broadcast and the
        // removal of the file must still follow.
        driver.destroyAll();
        driver.runUntil(() -> driver.broadcast(CACHE + "DELETED") != null);
        assertFalse(new File(path).exists());
    }

    @Test
    public void itemsMarkedBeforeTheFirstFileIsChosenAreKept() {
        // Starts over with a new service instance whose cache file has not been chosen yet.
        driver.destroyAll();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService fresh = driver.get(AudioCacheService.class);
        String uri = base + "/episode.mp3";
        // Marked before selectFile; selecting the file must not overwrite this state.
        fresh.setStatus(uri, CacheItem.CacheState.PAUSED);
        fresh.selectFile("audio_cache.dat");
        assertEquals(CacheItem.CacheState.PAUSED, fresh.getStatus(uri));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedNextTime() throws InterruptedException {
        String uri = base + "/episode.mp3";
        cache.setStatus(uri, CacheItem.CacheState.PAUSED);
        AudioCacheService.requestSave(app, cache);
        // A short pause so the save requested above is under way before the next change.
        Thread.sleep(5);
        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
        driver.runUntil(() -> driver.broadcast("com.mivorio.dev711371.app852507.AudioCacheSaver.broadcast.SAVED") != null);
        // After SAVED, another request must still start a save, so the later STOPPED change is not
        // lost.
        AudioCacheService.requestSave(app, cache);
        assertNotNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aWebPageEndsInErrorWithItsMessage() {
        String page = base + "/page.mp3";
        cache.download(page, false);
        // Waits first for the entry's ERROR state, then for the ERROR broadcast that carries the
        // refusal message.
        driver.runUntil(() -> cache.getStatus(page) == CacheItem.CacheState.ERROR);
        driver.runUntil(() -> driver.broadcast(CACHE + "ERROR") != null);
        assertEquals("Unacceptable content-type.", driver.broadcast(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancellingARunningDownloadEndsCancelledAndTheQueuedOneRuns() {
        String uri = base + "/slow.mp3";
        String queued = base + "/episode.mp3";
        cache.download(uri, false);
        // DOWNLOADING means the first 1024 bytes arrived and the handler is parked on the latch.
        driver.runUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        cache.download(queued, false);

        cache.cancelDownload(uri);
        driver.runUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        // Opening the latch lets the stalled connection end; only after that can the queued
        // download run.
        release.countDown();
        driver.runUntil(() -> cache.getStatus(queued) == CacheItem.CacheState.DOWNLOADED);
        // A cancelled download leaves no file at its cache path.
        assertFalse(new File(cache.getCachedPath(uri)).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
    }

    @Test
    public void aCancelWithNoExtrasCancelsTheRunningDownload() {
        String uri = base + "/slow.mp3";
        cache.download(uri, false);
        driver.runUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        // A cancel sent straight to FileDownloader with no uri extra must still stop the running
        // download.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        driver.runUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void aCancelForAQueuedDownloadEndsItCancelledWithNoFile() {
        String running = base + "/slow.mp3";
        String queued = base + "/episode.mp3";
        cache.download(running, false);
        driver.runUntil(() -> cache.getStatus(running) == CacheItem.CacheState.DOWNLOADING);
        cache.download(queued, false);
        cache.cancelDownload(queued);
        // The cancel reaches the downloader while the other download still runs.
        driver.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        // The running download finishes normally; only the queued one ends CANCELLED, and it
        // leaves no file.
        release.countDown();
        driver.runUntil(() -> cache.getStatus(running) == CacheItem.CacheState.DOWNLOADED);
        driver.runUntil(() -> cache.getStatus(queued) == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getCachedPath(queued)).exists());
    }

    @Test
    public void positionsSurviveASaveAndAReloadAndAPageCacheIsMergedIn() {
        String first = base + "/first.mp3";
        String second = base + "/second.mp3";
        cache.selectFile("Podcast34608_cache.dat");
        // 42000 and 7000 are playback positions in the two files' maps, which are checked again
        // after the reload.
        cache.setProgress(first, 42000);
        cache.setStatus(first, CacheItem.CacheState.PAUSED);
        // Switching files saves the one left at once.
        cache.selectFile("audio_cache.dat");
        cache.setProgress(second, 7000);
        cache.setStatus(second, CacheItem.CacheState.PAUSED);
        // This save writes audio_cache.dat; the wait needs both files to exist and at least two
        // recorded broadcasts.
        AudioCacheService.requestSave(app, cache);
        driver.runUntil(() -> app.getFileStreamPath("audio_cache.dat").exists()
                && app.getFileStreamPath("Podcast34608_cache.dat").exists() && driver.broadcasts.size() >= 2);
        // A save asked for by name writes that file's own map.
        app.startService(new Intent("com.mivorio.dev711371.app852507.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class).putExtra(EXTRA + "FILENAME", "Podcast34608_cache.dat"));
        driver.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        // The page file's map must still hold the first item's position.
        assertEquals(42000, AudioCacheService.getCacheMap("Podcast34608_cache.dat").getProgress(first));

        // A new process: nothing is registered, the files are read again.
        driver.destroyAll();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast34608_cache.dat", null);
        driver.broadcasts.clear();
        AudioCacheService reloaded = driver.get(AudioCacheService.class);
        // The main file is loaded by selectFile and the page file by preloadCache, whose entries
        // are merged in.
        reloaded.selectFile("audio_cache.dat");
        driver.runUntil(() -> driver.broadcast(CACHE + "LOADED") != null);
        reloaded.preloadCache("Podcast34608_cache.dat");
        driver.runUntil(() -> reloaded.getProgress(first) == 42000);

        assertEquals(7000, reloaded.getProgress(second));
        assertEquals(CacheItem.CacheState.PAUSED, reloaded.getStatus(first));
        // Once its entries are merged, the page file is expected to be removed.
        driver.runUntil(() -> !app.getFileStreamPath("Podcast34608_cache.dat").exists());
    }
}
