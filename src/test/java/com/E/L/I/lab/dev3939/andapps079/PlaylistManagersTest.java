/*
 * Drives each of the six stations' playlist manager IntentServices through EXPAND, SAVE, LOAD and
 * CANCEL intents, as the station screens send them. Station gathers what differs per station,
 * namely the manager class, the method references for its playlist setter, getter and status
 * reader, and its action prefix, so one test body loops over all six. run() builds an explicit
 * intent, handles it synchronously and idles the main looper, so the broadcasts it causes are in
 * broadcasts before last() or load() read them. Status is read by applying a station's status
 * function to the application.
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
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Drives the six playlist managers with the intents the station screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra keys share this one prefix, while actions and broadcasts carry each station's own
     * prefix from prefix().
     */
    static final String EXTRA = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.";

    /** One station's manager, with its own names for the shared playlist and the status. */
    static class Station {
        final String name;
        final Class<? extends IntentService> manager;
        /**
         * Each reference must be a static method, since it takes only the Playlist; their names
         * differ between stations, for example setCurrentPlaylist, setLoadedPlaylist and
         * setPlaylist.
         */
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        /**
         * A static reader taking a context, applied to the application; one station calls it
         * getStatus, the rest readStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;

        Station(String name, Class<? extends IntentService> manager, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> status) {
            this.name = name;
            this.manager = manager;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.status = status;
        }

        /**
         * For Radio250259 this gives
         * "com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.", to which actions add
         * "action.X" and broadcasts "broadcast.X".
         */
        String prefix() {
            return "com.E.L.I.lab.dev3939.andapps079." + name + ".PlaylistManager.";
        }

        /**
         * Looks up an array resource named, for example, Radio250259_track_files; getIdentifier
         * returns 0 when there is no such resource.
         */
        int array(String kind) {
            return RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier(name + "_track_" + kind, "array", RuntimeEnvironment.getApplication().getPackageName());
        }
    }

    static final Station[] STATIONS = {
        new Station("Radio250259", Radio250259_PlaylistManager.class, Radio250259_PlaylistManager::setCurrentPlaylist,
                Radio250259_PlaylistManager::getCurrentPlaylist, Radio250259_PlaylistManager::readStatus),
        new Station("Radio250260", Radio250260_PlaylistManager.class, Radio250260_PlaylistManager::setCurrentPlaylist,
                Radio250260_PlaylistManager::getCurrentPlaylist, Radio250260_PlaylistManager::getStatus),
        new Station("Radio250261", Radio250261_PlaylistManager.class, Radio250261_PlaylistManager::setLoadedPlaylist,
                Radio250261_PlaylistManager::getLoadedPlaylist, Radio250261_PlaylistManager::readStatus),
        new Station("Radio250262", Radio250262_PlaylistManager.class, Radio250262_PlaylistManager::setPlaylist,
                Radio250262_PlaylistManager::getPlaylist, Radio250262_PlaylistManager::readStatus),
        new Station("Radio250263", Radio250263_PlaylistManager.class, Radio250263_PlaylistManager::setCurrentPlaylist,
                Radio250263_PlaylistManager::getCurrentPlaylist, Radio250263_PlaylistManager::readStatus),
        new Station("Radio250264", Radio250264_PlaylistManager.class, Radio250264_PlaylistManager::setCurrentPlaylist,
                Radio250264_PlaylistManager::getCurrentPlaylist, Radio250264_PlaylistManager::readStatus),
    };

    Application app;
    AudioService audio;
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Five broadcast kinds for each of the six prefixes, thirty actions in all.
        for (Station s : STATIONS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                AppHarness.record(broadcasts, s.prefix() + "broadcast." + b);
            }
        }
    }

    void run(Station s, String action, Intent extras) {
        // An explicit intent with the manager class as its component and no data URI.
        Intent intent = new Intent(s.prefix() + "action." + action, null, app, s.manager).putExtras(extras);
        // handleIntent runs onHandleIntent on the test thread, so the action has finished when
        // this returns.
        Robolectric.buildIntentService(s.manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent last(String broadcast) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            // Matching the end of the action ignores which station sent it, so callers clear
            // broadcasts before the steps they check.
            if (broadcasts.get(i).getAction().endsWith("broadcast." + broadcast)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Seeds the manager's playlist with the id "<name>/radio_playlist" and, when an AudioService
     * is running, hands the service the same seed, so a test can see the service take the expanded
     * list. SAVE_AFTER_EXPANDING is true only when a file name is given.
     */
    void expand(Station s, String filename) {
        Playlist seed = new Playlist();
        seed.id = s.name + "/radio_playlist";
        seed.title = s.name;
        s.setPlaylist.accept(seed);
        if (audio != null) {
            audio.setPlaylist(seed);
        }
        run(s, "EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", s.array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", s.array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", s.array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", s.array("types"))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null));
    }

    /**
     * Clears broadcasts first and returns the newest one; an IndexOutOfBoundsException follows if
     * the manager sent none.
     */
    Intent load(Station s, String filename) {
        broadcasts.clear();
        run(s, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", filename));
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void expandFetchesTheServedPlaylistSavesItAndLoadReadsItBack() throws Exception {
        String pls = app.getString(R.string.stream_playlist_url);
        // The server listens at the address of the stream_playlist_url resource, so expansion
        // fetches the one-entry PLS served below.
        try (TestHttpServer server = TestHttpServer.at(pls)) {
            server.serve("/listen.pls", "audio/x-scpls",
                    "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:1/stream\nTitle1=Live\n".getBytes("UTF-8"));
            // A running AudioService lets expansion hand the expanded list to it.
            audio = Robolectric.buildService(AudioService.class).create().get();
            for (Station s : STATIONS) {
                String file = s.name + "_playlist.json";
                expand(s, file);
                assertNotNull(s.name, last("PLAYLIST_EXPANDED"));
                // The service that holds the list takes the expanded one.
                assertEquals(s.name, app.getResources().getStringArray(s.array("files")).length, audio.getPlaylist().size());
                assertNotNull(s.name, last("PLAYLIST_SAVED"));
                assertEquals(s.name, PlaylistStatus.SAVED, s.status.apply(app));
                assertTrue(app.getFileStreamPath(file).exists());

                // Clearing the held playlist makes LOAD rebuild it from the saved file.
                s.setPlaylist.accept(null);
                Intent loaded = load(s, file);
                assertTrue(s.name, loaded.getAction().endsWith("PLAYLIST_LOADED"));
                // A file just written counts as FRESH.
                assertEquals(PlaylistStatus.FRESH, s.status.apply(app));
                Playlist playlist = s.getPlaylist.get();
                assertEquals(app.getResources().getStringArray(s.array("files")).length, playlist.size());
                // The first item is File1 of the served PLS, and its type counts as live.
                assertEquals("http://127.0.0.1:1/stream", playlist.getItem(0).url);
                assertTrue(playlist.getItem(0).type.isLive());
                // The seeded id comes back in the PLAYLIST_LOADED broadcast.
                assertEquals(s.name + "/radio_playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            }
            // Stops the service while the server is still open.
            audio.onDestroy();
        }
    }

    @Test
    public void loadReportsStaleMissingAndBrokenFiles() throws Exception {
        for (Station s : STATIONS) {
            String file = s.name + "_playlist.json";
            Playlist saved = new Playlist();
            saved.id = s.name;
            s.setPlaylist.accept(saved);
            run(s, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", file));
            assertEquals(PlaylistStatus.SAVED, s.status.apply(app));

            File f = app.getFileStreamPath(file);
            // Backdates the file by two days (172 800 000 ms); against the one-day limit of 86 400
            // 000 ms the load answers STALE.
            assertTrue(f.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            broadcasts.clear();
            run(s, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals(s.name, "STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            // Overwriting with text that is not JSON makes the next load end as ERROR_LOADING.
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write("{ not json".getBytes("UTF-8"));
            }
            load(s, file);
            assertEquals(s.name, PlaylistStatus.ERROR_LOADING, s.status.apply(app));

            // With the file gone, both the status and the broadcast's STATUS extra read NOT_FOUND.
            assertTrue(f.delete());
            Intent missing = load(s, file);
            assertEquals(s.name, PlaylistStatus.NOT_FOUND, s.status.apply(app));
            assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandWithoutAPlaylistOrItsServerIsAnErrorAndACancelledManagerLoadsNothing() throws Exception {
        for (Station s : STATIONS) {
            s.setPlaylist.accept(null);
            broadcasts.clear();
            // With no playlist held and no extras, EXPAND ends in ERROR_EXPANDING, reported in an
            // ERROR broadcast.
            run(s, "EXPAND", new Intent());
            assertEquals(s.name, PlaylistStatus.ERROR_EXPANDING, s.status.apply(app));
            assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

            // No server answers at the playlist's address: nothing is expanded or saved.
            broadcasts.clear();
            // No TestHttpServer runs in this test, so fetching the seeded playlist fails.
            expand(s, s.name + "_playlist.json");
            assertEquals(s.name, PlaylistStatus.ERROR_EXPANDING, s.status.apply(app));
            assertNull(s.name, last("PLAYLIST_EXPANDED"));
            assertFalse(s.name, app.getFileStreamPath(s.name + "_playlist.json").exists());

            Intent cancel = new Intent(s.prefix() + "action.CANCEL", null, app, s.manager);
            IntentServiceController<? extends IntentService> manager =
                    Robolectric.buildIntentService(s.manager, cancel).create();
            // The cancel is only given to onStartCommand, not handled, so the instance holds it
            // when the load below runs.
            manager.get().onStartCommand(cancel, 0, 1);
            // onHandleIntent is protected, so reflection calls it; invoke still dispatches to the
            // manager's own override.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(manager.get(), new Intent(s.prefix() + "action.LOAD", null, app, s.manager)
                    .putExtra(EXTRA + "FILENAME", s.name + "_playlist.json"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(s.name, PlaylistStatus.CANCELLED_LOADING, s.status.apply(app));
        }
    }
}
