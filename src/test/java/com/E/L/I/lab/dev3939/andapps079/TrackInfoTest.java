/*
 * Runs the background tasks that fetch track information and checks what they deliver. `setUp`
 * makes Robolectric's AsyncTask executor run work inline on the calling thread. After `execute()`,
 * only idling the main looper is then needed to deliver the results. `lookUp` wraps this for
 * `MetadataLoadTask` and records the callbacks in an `Outcome`. The tests cover a live status from
 * the streaming server, the error codes for a page that is not a status and for no server, and
 * retriever tags for the asset and file tasks.
 */
package com.E.L.I.lab.dev3939.andapps079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** What a MetadataLoadTask reported. */
    static class Outcome implements MetadataLoadTask.LoaderListener {
        /**
         * `info` is set only on success, and `data` and `code` only on error. A callback that
         * never fires leaves them null or 0.
         */
        StreamInfo info;
        String data;
        int code;

        @Override
        public void onLoaded(StreamInfo info) {
            this.info = info;
        }

        @Override
        public void onError(String data, int code) {
            this.data = data;
            this.code = code;
        }
    }

    @Before
    public void setUp() {
        // Background work now runs synchronously inside `execute()`.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Outcome lookUp(String streamUrl) {
        Outcome outcome = new Outcome();
        new MetadataLoadTask(outcome).execute(streamUrl);
        // Idling the main looper delivers the result that the task posted back to it.
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    /** The stand-in stream server of stubs/, started as its README line does. */
    static Object startStreamServer(String title, int bitrate) throws Exception {
        // The server class is looked up by name at run time from the default package. Port 0 lets
        // the system pick a free port, which is read back through `port()`.
        return Class.forName("StreamServer").getMethod("start", int.class, String.class, int.class)
                .invoke(null, 0, title, bitrate);
    }

    @Test
    public void metadataLoadTaskReportsTheStandInServersStatusAndListeners() throws Exception {
        Object server = startStreamServer("Night, Owl", 128);
        int port = (Integer) server.getClass().getMethod("port").invoke(server);
        String stream = "http://127.0.0.1:" + port + "/stream";
        // Holding one open, already-read connection to `/stream` makes the server count a client
        // before the lookup. That is why the current, unique and peak counts all read 1.
        InputStream listener = new URL(stream).openStream();
        try {
            listener.read(new byte[100]);
            StreamInfo info = lookUp(stream).info;
            assertEquals(1, info.status);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(1, info.peakListeners);
            // 32 is the server's fixed maximum listener count. The status field is 1 because the
            // server always writes 1 there.
            assertEquals(32, info.maxListeners);
            assertEquals(128, info.bitrate);
            // The title keeps its comma even though the status fields are comma-separated, because
            // the server writes the title as the last field.
            assertEquals("Night, Owl", info.getStreamTitle());
        } finally {
            listener.close();
            server.getClass().getMethod("stop").invoke(server);
        }
    }

    @Test
    public void aPageThatIsNoStatusOrNoServerReachesTheErrorPath() throws Exception {
        // Port 0 picks a free port for each run.
        try (TestHttpServer server = new TestHttpServer(0)) {
            // Only `/7.html` answers here, with HTML that holds no comma-separated status. The
            // expected code is -1, with the stream URL that was passed in as `data`.
            server.serve("/7.html", "text/html", "<html>Welcome</html>".getBytes("UTF-8"));
            Outcome notStatus = lookUp(server.url("/stream"));
            assertNull(notStatus.info);
            assertEquals(-1, notStatus.code);
            assertEquals(server.url("/stream"), notStatus.data);
        }
        // Runs after the server has closed; nothing listens on loopback port 1, so the expected
        // code is -3.
        Outcome noServer = lookUp("http://127.0.0.1:1/stream");
        assertEquals(-3, noServer.code);
        assertEquals("http://127.0.0.1:1/stream", noServer.data);
    }

    @Test
    public void assetAndFileTasksReadTheRetrieversTags() throws Exception {
        // The 10-byte file gives the asset a real file descriptor. The shadow retriever returns
        // metadata keyed by data source, so the keys are built from the same descriptor with
        // offset 0 and length 10. The file key uses the same URL with empty headers.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[10]);
        }
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String url = "http://127.0.0.1:1/file.mp3";
        DataSource fileSource = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(fileSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "File Album");
        ShadowMediaMetadataRetriever.addMetadata(fileSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "File Title");

        // A two-slot array lets the callback lambdas store results that the test reads after
        // idling.
        TrackInfo[] got = new TrackInfo[2];
        new AssetInfoTask(info -> got[0] = info).execute(asset);
        new StreamInfoTask(info -> got[1] = info).execute(url);
        // A single idle delivers both tasks' results.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Asset Artist", got[0].artist);
        assertEquals("1999", got[0].year);
        assertEquals("File Album", got[1].album);
        assertEquals("File Title", got[1].title);
    }
}
