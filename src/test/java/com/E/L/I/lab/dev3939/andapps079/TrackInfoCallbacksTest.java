package com.E.L.I.lab.dev3939.andapps079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The track-info callbacks of the Rock Arena (262) and Classic Hall (263) screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoCallbacksTest {

    static final AudioItem LIVE = new AudioItem("http://127.0.0.1:1/stream", "Live", "On air", AudioItem.TrackType.STREAM);

    static StreamInfo status() {
        StreamInfo info = new StreamInfo();
        info.status = 1;
        info.currentListeners = 3;
        info.bitrate = 96;
        info.streamTitle = "Song";
        return info;
    }

    static TrackInfo tags() {
        TrackInfo tags = new TrackInfo();
        tags.title = "Tag Title";
        tags.artist = "Artist";
        tags.album = "Album";
        tags.year = "1987";
        return tags;
    }

    static String shown(int id) {
        View row = ShadowDialog.getLatestDialog().findViewById(id);
        return row.getVisibility() == View.VISIBLE ? ((TextView) row).getText().toString() : null;
    }

    static void assertToastAndNoWaitDialog(Activity screen) {
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void rockArenaShowsTheStatusAndKeepsTheBadStream() {
        Radio250262 screen = Robolectric.setupActivity(Radio250262.class);
        new Radio250262$15(screen, LIVE).onLoaded(status());
        assertEquals("Live\n\nSong", shown(R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_bitrate, 96), shown(R.id.shoutcast_text).split("\n")[4]);
        for (int code : new int[] {-1, -3}) {
            screen.lastBadHtml = null;
            new Radio250262$15(screen, LIVE).onError(LIVE.url, code);
            assertEquals(LIVE.url, screen.lastBadHtml);
        }
        new Radio250262$15(screen, LIVE).onError("other", -2);
        assertEquals(LIVE.url, screen.lastBadHtml);
    }

    @Test
    public void rockArenaShowsTagsOrTheItemAloneAndTheFailureToast() {
        Radio250262 screen = Robolectric.setupActivity(Radio250262.class);
        AudioItem file = new AudioItem("http://127.0.0.1:1/a.mp3", "A", "About A", AudioItem.TrackType.FILE);
        new Radio250262$16(screen, file).onTrackInfo(tags());
        assertEquals("Artist", shown(R.id.artist_text));
        assertEquals("Album", shown(R.id.album_text));
        assertEquals("1987", shown(R.id.year_text));
        new Radio250262$17(screen, file).run();
        assertEquals("A", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("About A", shown(R.id.description_text));

        screen.showDialog(3);
        new Radio250262$18(screen).run();
        assertToastAndNoWaitDialog(screen);
    }

    @Test
    public void classicHallShowsTheStatusAndKeepsTheBadStream() {
        Radio250263 screen = Robolectric.setupActivity(Radio250263.class);
        new Radio250263$15(screen, LIVE).onLoaded(status());
        assertEquals("Live\n\nSong", shown(R.id.title_text));
        assertEquals(LIVE.url, shown(R.id.description_text));
        new Radio250263$15(screen, LIVE).onError(LIVE.url, -3);
        assertEquals(LIVE.url, screen.streamStatusMessage);
        new Radio250263$15(screen, LIVE).onError("other", 0);
        assertEquals(LIVE.url, screen.streamStatusMessage);
    }

    @Test
    public void classicHallShowsTheTagTitleAndUrlUnderTheirNames() {
        Radio250263 screen = Robolectric.setupActivity(Radio250263.class);
        AudioItem file = new AudioItem("http://127.0.0.1:1/b.mp3", "B", "About B", AudioItem.TrackType.FILE);
        new Radio250263$16(screen, file).onTrackInfo(tags());
        assertEquals("Artist", shown(R.id.artist_text));
        assertEquals("Tag Title", shown(R.id.year_text));
        assertEquals(screen.getString(R.string.tag_title), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.year_heading)).getText().toString());
        assertEquals(file.url, shown(R.id.description_text));
        new Radio250263$17(screen, file).run();
        assertNull(shown(R.id.year_text));
        assertEquals("B", shown(R.id.title_text));

        screen.showDialog(3);
        new Radio250263$18(screen).run();
        assertToastAndNoWaitDialog(screen);
    }
}
