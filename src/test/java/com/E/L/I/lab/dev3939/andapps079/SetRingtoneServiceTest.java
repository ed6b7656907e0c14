/*
 * Runs SetRingtoneService synchronously on an asset track, a track served over HTTP, a live stream
 * and a missing asset, then reads the newest recorded broadcast. Success is RINGTONE_SET carrying
 * the new sound's URI, which must match RingtoneManager's default for the requested type and read
 * back through the content resolver; failure is ERROR with a message.
 */
package com.E.L.I.lab.dev3939.andapps079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix for both the extra keys and the two broadcast actions of the service.
     */
    static final String P = "com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.";
    static final String FOLDER = "Radio250264/radio_playlist_891700_57219_250264";

    Application app;
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted for each test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHarness.record(broadcasts, P + "RINGTONE_SET", P + "ERROR");
    }

    /**
     * Builds an explicit request, handles it on the test thread and idles the main looper so the
     * result broadcast is delivered; an IndexOutOfBoundsException follows if none was sent.
     */
    Intent set(AudioItem item, int type) {
        Intent start = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", FOLDER).putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, start).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void anAssetBecomesTheDefaultSoundOfEachType() throws Exception {
        AudioItem ident = new AudioItem("ident.mp3", "Ident", null, AudioItem.TrackType.ASSET);
        // Ringtone, notification and alarm each become the default for their own type, and each
        // reported URI must equal that default.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Intent result = set(ident, type);
            assertEquals(P + "RINGTONE_SET", result.getAction());
            assertEquals(result.getStringExtra(P + "URI"),
                    RingtoneManager.getActualDefaultRingtoneUri(app, type).toString());
        }
        // Reading at least one of ten bytes shows the stored alarm sound has content.
        assertTrue(app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)).read(new byte[10]) > 0);
    }

    @Test
    public void aFileAtAWebAddressBecomesTheDefaultSound() throws Exception {
        byte[] song = "ID3 served song".getBytes("UTF-8");
        // The 15-byte song is served from a free port picked by the system.
        try (TestHttpServer server = new TestHttpServer(0).serve("/song.mp3", "audio/mpeg", song)) {
            Intent result = set(new AudioItem(server.url("/song.mp3"), "Song", null, AudioItem.TrackType.FILE),
                    RingtoneManager.TYPE_ALARM);
            assertEquals(P + "RINGTONE_SET", result.getAction());
        }
        // The server is already closed here, so matching bytes show the service stored its own
        // copy rather than the web address.
        byte[] sound = Playlist.readAll(app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));
        assertEquals(new String(song, "UTF-8"), new String(sound, "UTF-8"));
    }

    @Test
    public void aLiveStreamOrAMissingSourceIsAnError() {
        // A STREAM track is refused with unable_to_set_live_stream filled in with the ringtone
        // string.
        Intent live = set(new AudioItem("http://127.0.0.1:1/stream", "Live", null, AudioItem.TrackType.STREAM),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", live.getAction());
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), live.getStringExtra(P + "ERROR_MESSAGE"));

        // An asset name the test expects to be absent also ends in ERROR.
        Intent missing = set(new AudioItem("gone.mp3", "Gone", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(P + "ERROR", missing.getAction());
    }
}
