package com.E.L.I.lab.dev3939.andapps079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The station screens whose track-info lookups answer through their callback classes: a failed
 * status lookup ends in the toast, and the tag and failure callbacks run on the open screen.
 */
public abstract class CallbackStationTest<S extends AndromoActivity> extends StationScreenTest<S> {

    /** The screen's TagCallback for an item. */
    abstract TrackInfoListener tagCallback(AudioItem item);

    /** The screen's FailureCallback. */
    abstract Runnable failureCallback();

    @Override
    boolean failureToasts() {
        return true;
    }

    /** What the Year row of dialog 2 shows of a track's tags. */
    String yearRow(TrackInfo tags) {
        return tags.year;
    }

    @Test
    public void theTrackInfoCallbacksShowTheTagsAndTheFailureToast() throws Exception {
        open();
        TrackInfo tags = new TrackInfo();
        tags.artist = "The Artist";
        tags.album = "The Album";
        tags.year = "2001";
        tags.title = "The Title";
        tagCallback(harness.audio.getPlaylist().getItem(rowCount() - 1)).onTrackInfo(tags);
        harness.settle();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("The Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("The Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals(yearRow(tags), ((TextView) info.findViewById(R.id.year_text)).getText().toString());

        screen.showDialog(3);
        failureCallback().run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
