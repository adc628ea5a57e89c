/*
 * Robolectric tests for the audio cache. A local HttpServer serves sound bytes, an HTML page, a
 * 404 or a stalled body. Commands reach AudioCacheService, FileDownloader or AudioCacheLoader as
 * started intents whose action and extra names are built from the package prefix. Host records the
 * broadcasts that come back, and each test awaits them one by one. The tests cover download, no
 * network, cancel, error handling, file naming and map merging, delete, save and reload,
 * merge-and-delete, and a download that finishes after its cache file has been switched.
 */
package com.lannotra.suara.anjing.mp3.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.lannotra.suara.anjing.mp3.offline.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";
    /**
     * Any bytes will do; each download is checked byte for byte against these.
     */
    private static final byte[] SOUND = "RIFF-woof-woof-woof".getBytes();

    private final Host host = new Host();
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        host.listen(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED",
                CACHE + "SAVED", CACHE + "LOADED", CACHE + "ERROR", CACHE + "STATUS_CHANGE");
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port at once; the server stays null in tests that never
        // serve.
        if (server != null) server.stop(0);
    }

    private void command(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(extra, value);
        host.controller(AudioCacheService.class).withIntent(intent).startCommand(0, 1);
    }

    /**
     * Serves SOUND, requests it, and expects DOWNLOADING with the same FROM_URI, then DOWNLOADED
     * whose TO_PATH file holds exactly SOUND. Returns the uri for the caller's later checks.
     */
    private String download() throws Exception {
        server = Host.serve("audio/mpeg", SOUND);
        String uri = Host.url(server, "/bark.mp3");
        command("DOWNLOAD", FROM_URI, uri);
        assertEquals(uri, host.await(CACHE + "DOWNLOADING").getStringExtra(FROM_URI));
        String path = host.await(CACHE + "DOWNLOADED").getStringExtra(TO_PATH);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        return uri;
    }

    @Test
    public void downloadCachesFileAndLeavesNoNotification() throws Exception {
        String uri = download();
        assertTrue(cache.isCached(uri));
        // The cached file is named after the last path segment and lives in the current map's
        // directory.
        assertEquals(new File(cache.currentMap.getDirectory(), "bark.mp3").getPath(), cache.getFilePath(uri));
        // Once the download finishes, the foreground notification must be gone.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request for a cached uri answers ALREADY_IN_CACHE with the existing path
        // instead of downloading again.
        command("DOWNLOAD", FROM_URI, uri);
        assertEquals(cache.getFilePath(uri), host.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertTrue(shadowOf(cache).isForegroundStopped());

        File folder = host.app.getDir("folder", 0);
        host.listen(P + "FileDownloader.broadcast.DOWNLOADED");
        // Started directly with a folder as TO_PATH, FileDownloader writes the same file name
        // inside that folder.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(FROM_URI, uri).putExtra(TO_PATH, folder.getPath()));
        assertEquals(new File(folder, "bark.mp3").getPath(), host.await(P + "FileDownloader.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
    }

    @Test
    public void noNetworkStartsNoDownloadAndNoNotification() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline: downloadAudio returns false and neither posts a
        // notification nor starts a service.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(cache.downloadAudio("http://127.0.0.1:9/none.mp3"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // It announces 2000 bytes but sends only 1000, then blocks until release, which keeps
            // the download in DOWNLOADING.
            exchange.sendResponseHeaders(200, 2000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            sent.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        String uri = Host.url(server, "/long.mp3");
        command("DOWNLOAD", FROM_URI, uri);
        host.await(CACHE + "DOWNLOADING");
        assertTrue(sent.await(10, TimeUnit.SECONDS));

        Intent other = new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        // A cancel for a different uri ("?other") must leave this download running, so its status
        // is still DOWNLOADING afterwards.
        other.putExtra(FROM_URI, uri + "?other");
        host.controller(FileDownloader.class).withIntent(other).startCommand(0, 8);
        host.drain();
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.currentMap.getStatus(uri));
        // The status broadcasts so far are QUEUED and then DOWNLOADING, in that order.
        assertEquals("QUEUED", host.await(CACHE + "STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        assertEquals("DOWNLOADING", host.await(CACHE + "STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra(FROM_URI, uri);
        // The real cancel comes before the server is released, so the download ends as CANCELLED
        // with nothing cached, even though the rest of the body arrives later.
        host.controller(FileDownloader.class).withIntent(cancel).startCommand(0, 9).destroy();
        release.countDown();
        assertEquals("CANCELLED", host.await(CACHE + "STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void cancelOfNoRunningDownloadStartsNone() throws Exception {
        String queued = "http://127.0.0.1:9/queued.mp3";
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        // Cancelling a uri that never started, with the current cache file named, must not create
        // a record for it.
        cancel.putExtra(FROM_URI, queued).putExtra(P + "extra.AUDIO_CACHE_FILENAME", cache.currentFile);
        host.controller(FileDownloader.class).withIntent(cancel).startCommand(0, 1);
        download();
        assertFalse(cache.isKnown(queued));

        host.listen(P + "FileDownloader.broadcast.CANCELLED");
        // A cancel with no FROM_URI still answers CANCELLED.
        host.controller(FileDownloader.class).withIntent(new Intent(P + "FileDownloader.action.CANCEL")).startCommand(0, 2);
        host.await(P + "FileDownloader.broadcast.CANCELLED");
    }

    @Test
    public void htmlPageAndMissingFileEndInError() throws Exception {
        // A text/html reply is refused; the error names the type and the item's status becomes
        // ERROR.
        server = Host.serve("text/html; charset=utf-8", "<html></html>".getBytes());
        command("DOWNLOAD", FROM_URI, Host.url(server, "/page"));
        String message = host.await(CACHE + "ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.currentMap.getStatus(Host.url(server, "/page")));

        server.removeContext("/");
        server.createContext("/", exchange -> {
            // A length of -1 sends a 404 with no body; the error names 404 and no partial file is
            // left behind.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        command("DOWNLOAD", FROM_URI, Host.url(server, "/gone.mp3"));
        message = host.await(CACHE + "ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("404"));
        assertFalse(new File(cache.getFilePath(Host.url(server, "/gone.mp3"))).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheMapNamesFilesUniquelyAndMerges() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // The query is dropped when naming, so "woof.mp3?x=1" becomes "woof.mp3".
        String first = map.createPath("http://a/b/woof.mp3?x=1");
        assertEquals("woof.mp3", new File(first).getName());
        map.setPath("http://a/b/woof.mp3?x=1", first);
        // Once that name is taken through setPath, another uri with the same file name gets
        // "woof-1.mp3".
        assertEquals("woof-1.mp3", new File(map.createPath("http://c/woof.mp3")).getName());

        AudioCacheMap other = new AudioCacheMap(null);
        other.setPlaybackPosition("http://a/b/woof.mp3?x=1", 7);
        other.setStatus("http://c/woof.mp3", CacheItem.CacheStatus.QUEUED);
        // Merging copies the other map's playback position and status per uri into this map.
        map.mergeFrom(other);
        assertEquals(7, map.getItem("http://a/b/woof.mp3?x=1").playbackPosition);
        assertEquals(CacheItem.CacheStatus.QUEUED, map.getStatus("http://c/woof.mp3"));
        // The shared EMPTY map knows no uri.
        assertFalse(AudioCacheMap.EMPTY.isKnown("http://c/woof.mp3"));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = download();
        String path = cache.getFilePath(uri);
        command("DELETE", FROM_URI, uri);
        assertEquals(path, host.await(CACHE + "DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // Deleting an uncached uri a second time returns false.
        assertFalse(cache.deleteCache(uri));
    }

    @Test
    public void saveThenLoadIntoFreshServiceAndMerge() throws Exception {
        // Keys need not be URLs; after a reload, the flagged item "a" is expected to count as
        // cached.
        cache.setFlagged("a", true);
        cache.setPlaybackPosition("a", 1234);
        command("SAVE_CACHE", FILENAME, "saved.dat");
        assertEquals("saved.dat", host.await(CACHE + "SAVED").getStringExtra(FILENAME));

        AudioCacheService.registerMap("saved.dat", null);
        // The first service is destroyed and a fresh Host and service are made, so "saved.dat" is
        // read from disk only.
        host.controller(AudioCacheService.class).destroy();
        Host fresh = new Host();
        fresh.listen(CACHE + "LOADED", CACHE + "ERROR");
        AudioCacheService loaded = fresh.service(AudioCacheService.class);
        loaded.openFile("saved.dat", false);
        assertEquals("saved.dat", fresh.await(CACHE + "LOADED").getStringExtra(FILENAME));
        assertTrue(loaded.isCached("a"));
        assertEquals(1234, loaded.getCacheItem("a").playbackPosition);

        Intent missing = new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class);
        missing.putExtra(FILENAME, "missing.dat");
        // Loading a file that doesn't exist answers ERROR.
        fresh.controller(AudioCacheService.class).withIntent(missing).startCommand(0, 2);
        fresh.await(CACHE + "ERROR");

        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("b", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheSaver.save(host.app, "other.dat", other);
        Intent merge = new Intent(host.app, AudioCacheLoader.class);
        merge.putExtra(FILENAME, "other.dat");
        // Merge-and-delete keeps "a", adds "b", marks "other.dat" as not found and then removes
        // the file.
        merge.putExtra(P + "extra.MERGE_AND_DELETE", true);
        host.app.startService(merge);
        fresh.await(CACHE + "LOADED");
        assertTrue(loaded.isCached("a"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.currentMap.getStatus("b"));
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "other.dat"));
        // The file is removed some time after LOADED, so this polls every 10 ms for up to 5000 ms,
        // draining between polls.
        for (long end = System.currentTimeMillis() + 5000; host.app.getFileStreamPath("other.dat").exists()
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            fresh.drain();
        }
        assertFalse(host.app.getFileStreamPath("other.dat").exists());
    }

    @Test
    public void changeWhileSavingIsSavedAgain() throws Exception {
        command("SAVE_CACHE", FILENAME, "saved.dat");
        // Saved on this thread, so its answer waits in the main looper while the map changes.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        // The map changes while the first save's answer is still waiting in the main looper.
        Thread.sleep(5);
        cache.currentMap.setStatus("b", CacheItem.CacheStatus.QUEUED);
        host.await(CACHE + "SAVED");
        Intent again = new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        // ONLY_IF_CHANGED must still write, because the change came after the earlier save; the
        // reload then knows "b".
        again.putExtra(FILENAME, "saved.dat").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        host.controller(AudioCacheService.class).withIntent(again).startCommand(0, 2);
        host.await(CACHE + "SAVED");
        assertTrue(AudioCacheLoader.load(host.app, "saved.dat").isKnown("b"));
    }

    @Test
    public void downloadForFormerCacheGoesToItsFile() throws Exception {
        server = Host.serve("audio/mpeg", SOUND);
        String uri = Host.url(server, "/late.mp3");
        cache.openFile("first.dat", false);
        command("DOWNLOAD", FROM_URI, uri);
        // The cache file is switched while the download is still running.
        cache.closeCache("first.dat");
        cache.openFile("second.dat", false);
        assertEquals(uri, host.await(CACHE + "DOWNLOADED").getStringExtra(FROM_URI));
        // The result goes into "first.dat", where it started, and not into the map now open.
        assertTrue(AudioCacheLoader.load(host.app, "first.dat").isCached(uri));
        assertFalse(cache.isKnown(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
