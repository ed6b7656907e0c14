/*
 * Robolectric tests that drive AudioService straight through onStartCommand and check the state,
 * now-playing and error broadcasts it sends. setUp starts recording those broadcasts and gives the
 * shadow player a length for the two test URLs before it builds the service. states() pulls the
 * recorded state names out and then clears the list. The tests cover a full play, pause, next and
 * stop cycle with its notification, a track that fails to prepare, and a play request for a list
 * the service does not hold.
 */
package com.E.L.I.lab.dev3939.andapps079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    static final String P = "com.E.L.I.lab.dev3939.andapps079.";

    final List<Intent> broadcasts = new ArrayList<>();
    AudioService service;

    @Before
    public void setUp() {
        // Position updates are not recorded, so index checks on broadcasts see only these three
        // actions.
        AppHarness.record(broadcasts, P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.ERROR");
        for (String url : new String[] {"http://127.0.0.1:1/one.mp3", "http://127.0.0.1:1/two.mp3"}) {
            // Each URL gets a 60000 ms length and no preparation delay, so it prepares once the
            // looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Items are FILE tracks titled in argument order, e.g. two URLs give "Track 1" and "Track 2".
     */
    static Playlist playlist(String... urls) {
        Playlist playlist = new Playlist();
        playlist.id = "station";
        for (int i = 0; i < urls.length; i++) {
            playlist.items.add(new AudioItem(urls[i], "Track " + (i + 1), null, AudioItem.TrackType.FILE));
        }
        return playlist;
    }

    /**
     * Idling first delivers pending broadcasts, and clearing afterwards means each call sees only
     * the states sent since the last call.
     */
    List<String> states() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> states = new ArrayList<>();
        for (Intent b : broadcasts) {
            if (b.getAction().endsWith("STATE_CHANGED")) {
                states.add(b.getStringExtra(P + "extra.STATE"));
            }
        }
        broadcasts.clear();
        return states;
    }

    /**
     * Commands that take no track in these tests pass -1 as the index.
     */
    void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex)
                .putExtra(P + "extra.PLAYER_TYPE", 3), 0, 1);
    }

    @Test
    public void playPauseResumeNextAndStop() {
        Playlist list = playlist("http://127.0.0.1:1/one.mp3", "http://127.0.0.1:1/two.mp3");
        // With className set, the notification's tap intent can be checked for this screen.
        list.className = Radio250264.class.getName();
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Track 1", broadcasts.get(0).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        // The saved intent behind the notification's content intent carries the target screen and
        // the fromNotification flag that TrackInfoActivity reads to skip auto-play.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Radio250264.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals(java.util.Collections.singletonList("Paused"), states());
        // Resuming after a pause gives only "Playing", with no new "Preparing".
        send(service.getPlayAction(), 0);
        assertEquals(java.util.Collections.singletonList("Playing"), states());

        send(service.getNextAction(), -1);
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals("http://127.0.0.1:1/two.mp3", service.getCurrentItem().url);

        send(service.getStopAction(), -1);
        assertEquals(java.util.Collections.singletonList("Stopped"), states());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackThatCannotBePreparedGivesError() {
        String bad = "http://127.0.0.1:1/broken.mp3";
        // The shadow player throws this exception for the URL, and its message must reach the
        // ERROR extra unchanged.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("cannot open " + bad));
        service.setPlaylist(playlist(bad));
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("cannot open " + bad, error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(service.isPlaying());
    }

    @Test
    public void playOfAListTheServiceDoesNotHoldLoadsItThroughThePlaylistManagerAndPlaysIt() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The held list has id "bar" and the reverse order, so it does not match the requested id
        // "station".
        Playlist held = playlist("http://127.0.0.1:1/two.mp3", "http://127.0.0.1:1/one.mp3");
        held.id = "bar";
        service.setPlaylist(held);
        new Playlist.PlaylistLoader(playlist("http://127.0.0.1:1/one.mp3", "http://127.0.0.1:1/two.mp3"))
                .write(app, "Radio250264_playlist.json");
        Intent load = Radio250264_PlaylistManager.createLoadIntent(app, "Radio250264_playlist.json");
        // The play intent names the list by id and carries a pending intent for the manager's load
        // intent.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "station")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 1, load, 0)), 0, 1);

        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Radio250264_PlaylistManager.class, started).create().handleIntent();
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states());
        // Index 1 is two.mp3 only in the loaded list, so this shows that the loaded list is the
        // one playing.
        assertEquals("http://127.0.0.1:1/two.mp3", service.getCurrentItem().url);
    }
}
