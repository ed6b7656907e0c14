/*
 * Exercises AudioCacheService end to end under Robolectric, against a loopback HTTP server that
 * serves a 3000-byte mp3, an HTML page and a slow 64 MiB stream. Each test sends an AudioCache
 * action with start(), which then runs the IntentServices the cache service started, such as the
 * downloader, loader or saver, through runStartedServices until none is left. Results are checked
 * through the broadcasts gathered in broadcasts and searched newest first by last(), plus the
 * files on disk and each cache item's state. The cache map kept on the service class under "c.dat"
 * outlives a service instance, so tearDown resets it.
 */
package com.E.L.I.lab.dev3939.andapps079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService with FileDownloader and its loader and saver, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    /**
     * P starts every action and broadcast name the app uses; X starts every extra key.
     */
    static final String P = "com.E.L.I.lab.dev3939.andapps079.";
    static final String X = P + "extra.";

    Application app;
    TestHttpServer server;
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work inline on the calling thread, so a task started by the code under
        // test has finished before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which server.url puts into each address. /a.mp3
        // is 3000 zero bytes typed audio/mpeg, and /page answers text/html so the downloader's
        // content-type check can be seen to reject it.
        server = new TestHttpServer(0)
                .serve("/a.mp3", "audio/mpeg", new byte[3000])
                .serve("/page", "text/html", "<html></html>".getBytes("UTF-8"));
        // Announces 64 * 1024 * 1024 bytes and sends them as 1024 chunks of 64 KiB with a 20 ms
        // pause after each, so a full transfer takes at least about 20 s. That keeps a download
        // running long enough to be cancelled, and once the client closes the connection a write
        // fails and the catch ends the handler.
        server.server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 64L * 1024 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1024; i++) {
                    out.write(new byte[64 * 1024]);
                    Thread.sleep(20);
                }
            } catch (Exception stopped) {
                // the client went away
            }
        });
        // Seven AudioCache and four FileDownloader broadcast actions are recorded into broadcasts.
        List<String> actions = new ArrayList<>();
        for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            actions.add(P + "AudioCache.broadcast." + b);
        }
        for (String b : new String[] {"PROGRESS", "CANCELLED", "DOWNLOADED", "ERROR"}) {
            actions.add(P + "FileDownloader.broadcast." + b);
        }
        AppHarness.record(broadcasts, actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        server.close();
        // Without this reset, a map saved or loaded under "c.dat" by one test would be seen by the
        // next.
        AudioCacheService.putCacheMap("c.dat", null);
    }

    AudioCacheService startCache() {
        // create() does not call onStartCommand, so every command reaches the service through
        // start().
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    void start(AudioCacheService service, String action, Intent extras) {
        // Robolectric only records services started from here, so they are run by hand right
        // after.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtras(extras), 0, 1);
        runStartedServices();
    }

    /** Runs each IntentService that was started, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    void runStartedServices() {
        // Idles the main looper first so work the service posted there has run before the
        // started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A handled intent may start further services, for example a download that leads to a
        // save, and the loop keeps taking them until getNextStartedService returns null.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // The class named by the intent's component picks the IntentService to build; an
                // unknown name fails the test.
                Class<? extends IntentService> c = (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
                Robolectric.buildIntentService(c, started).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idles again so broadcasts and callbacks from this service are delivered before the
            // next one runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the newest recorded broadcast whose action matches exactly, or null when there is
     * none.
     */
    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadFetchesIntoTheCacheDirAndDeleteRemovesIt() {
        AudioCacheService cache = startCache();
        String uri = server.url("/a.mp3");
        start(cache, "DOWNLOAD", new Intent().putExtra(X + "FROM_URI", uri));

        assertNotNull(last(P + "AudioCache.broadcast.DOWNLOADING"));
        // The last PROGRESS report counts all 3000 bytes that /a.mp3 serves.
        assertEquals(3000L, last(P + "FileDownloader.broadcast.PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));
        String path = last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals(3000, new File(path).length());
        // The downloaded file lies under the cache directory that an AudioCacheMap built with null
        // reports.
        assertTrue(path.startsWith(new AudioCacheMap(null).getCacheDir()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        assertTrue(cache.isInCache(uri));
        // The screens find a cached file through its item's filePath.
        assertTrue(new File(cache.getFilePath(cache.getCacheItem(uri).filePath)).exists());

        // A second DOWNLOAD of a cached URI answers ALREADY_IN_CACHE with the same path instead of
        // fetching again.
        start(cache, "DOWNLOAD", new Intent().putExtra(X + "FROM_URI", uri));
        assertEquals(path, last(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // A track already cached takes no download slot, so the service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        start(cache, "DELETE", new Intent().putExtra(X + "FROM_URI", uri));
        assertNotNull(last(P + "AudioCache.broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void saveCacheWritesTheFileAndLoadCacheReadsItBack() {
        AudioCacheService first = startCache();
        first.switchTo("c.dat");
        runStartedServices();
        String uri = server.url("/a.mp3");
        start(first, "DOWNLOAD", new Intent().putExtra(X + "FROM_URI", uri));
        String path = first.getFileName(uri);
        // Cleared so the SAVED broadcast found next can only come from this save.
        broadcasts.clear();
        start(first, "SAVE_CACHE", new Intent().putExtra(X + "FILENAME", "c.dat"));
        assertEquals("c.dat", last(P + "AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("c.dat").exists());

        // Dropping the in-memory map makes the second service rebuild it from the saved file.
        AudioCacheService.putCacheMap("c.dat", null);
        AudioCacheService second = startCache();
        second.switchTo("c.dat");
        start(second, "LOAD_CACHE", new Intent());
        assertEquals("c.dat", last(P + "AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(second.isInCache(uri));
        // The reloaded map gives the same file name, so the earlier download is reused, not
        // fetched again.
        assertEquals(path, second.getFileName(uri));
    }

    @Test
    public void htmlAnswersAndUnreachableServersEndInError() {
        AudioCacheService cache = startCache();
        String page = server.url("/page");
        start(cache, "DOWNLOAD", new Intent().putExtra(X + "FROM_URI", page));
        assertEquals("Unacceptable content-type.", last(P + "AudioCache.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
        // No file is left behind for the rejected page.
        assertFalse(new File(cache.getFileName(page)).exists());

        // Port 1 on loopback, where the test expects nothing to listen, so the connection fails.
        String gone = "http://127.0.0.1:1/b.mp3";
        broadcasts.clear();
        start(cache, "DOWNLOAD", new Intent().putExtra(X + "FROM_URI", gone));
        assertNotNull(last(P + "AudioCache.broadcast.ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(gone).state);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = startCache();
        String uri = server.url("/slow.mp3");
        // The command is sent by hand rather than through start(), whose drain would block for the
        // whole slow transfer.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 1);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The downloader works on its own thread, while cancels are handed to the same instance
        // through onStartCommand on the test thread.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        File file = new File(cache.getFileName(uri));
        // Polls every 10 ms, up to 500 times (about 5 s), until the first bytes reach the file.
        for (int i = 0; i < 500 && file.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(file.length() > 0);

        // A cancel for another track leaves the download running, and its queued copy is no request.
        Intent other = new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", server.url("/a.mp3"));
        downloader.onStartCommand(other, 0, 2);
        // The queued cancel for /a.mp3 is also handled as the service would handle it, and must
        // send no ERROR broadcast.
        Robolectric.buildIntentService(FileDownloader.class, other).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(worker.isAlive());
        assertNull(last(P + "FileDownloader.broadcast.ERROR"));

        cache.cancelDownload(uri);
        // cancelDownload starts the downloader with a cancel intent, which the test takes from the
        // started list and gives to the running instance with start id 3.
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.onStartCommand(cancel, 0, 3);
        // Waits up to 10 s for the download loop to notice the cancel and return.
        worker.join(10000);
        assertFalse(worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(last(P + "FileDownloader.broadcast.CANCELLED"));
        assertNull(last(P + "FileDownloader.broadcast.DOWNLOADED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        // The partly written file is removed once the download is cancelled.
        assertFalse(file.exists());
    }
}
