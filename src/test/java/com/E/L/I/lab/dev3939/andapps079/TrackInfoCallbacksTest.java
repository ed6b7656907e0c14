/*
 * Calls two station screens' nested track-info callbacks directly, on activities taken only
 * through `create()`. `StatusCallback.onError` with code -1 must record the URL in `lastBadHtml`,
 * while a call with code -2 leaves it as it was. `NoTagsCallback.run` on a FILE item opens the
 * info dialog, and each screen shows the title plus one more field under its own headings.
 * `shown()` reads that newest dialog and returns null for a row that is not visible.
 */
package com.E.L.I.lab.dev3939.andapps079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the station tests do not reach of the Rock Arena (262) and Classic Hall (263) track-info
 * callbacks: the error codes that mark a stream bad, and an item shown without tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoCallbacksTest {

    /**
     * Both URLs point at loopback port 1. The callbacks are handed these items directly, and no
     * lookup is run for them.
     */
    static final AudioItem LIVE = new AudioItem("http://127.0.0.1:1/stream", "Live", "On air", AudioItem.TrackType.STREAM);
    static final AudioItem FILE = new AudioItem("http://127.0.0.1:1/a.mp3", "A", "About A", AudioItem.TrackType.FILE);

    static String shown(int id) {
        View row = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for any row that is not `VISIBLE`, so `assertNull` tells a hidden row apart
        // from one showing empty text.
        return row.getVisibility() == View.VISIBLE ? ((TextView) row).getText().toString() : null;
    }

    @Test
    public void notAStatusPageMarksTheStreamBadAndOtherErrorsDoNot() {
        Radio250262 screen = Robolectric.buildActivity(Radio250262.class).create().get();
        new Radio250262.StatusCallback(screen, LIVE).onError(LIVE.url, -1);
        assertEquals(LIVE.url, screen.lastBadHtml);
        // Code -2 with unrelated data must leave the recorded URL unchanged.
        new Radio250262.StatusCallback(screen, LIVE).onError("other", -2);
        assertEquals(LIVE.url, screen.lastBadHtml);
    }

    @Test
    public void anItemWithoutTagsShowsAloneUnderEachScreensHeadings() {
        Radio250262 rockArena = Robolectric.buildActivity(Radio250262.class).create().get();
        new Radio250262.NoTagsCallback(rockArena, FILE).run();
        assertEquals("A", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("About A", shown(R.id.description_text));

        Radio250263 classicHall = Robolectric.buildActivity(Radio250263.class).create().get();
        // The second screen shows the item's URL where the first shows its description, and it
        // retitles that row's heading with the `url` string.
        new Radio250263.NoTagsCallback(classicHall, FILE).run();
        assertEquals("A", shown(R.id.title_text));
        assertNull(shown(R.id.year_text));
        assertEquals(FILE.url, shown(R.id.description_text));
        assertEquals(classicHall.getString(R.string.url),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_heading)).getText().toString());
    }
}
