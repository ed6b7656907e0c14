package com.E.L.I.lab.dev3939.andapps079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Jazz Lounge station screen. */
public class Radio250261Test extends StationScreenTest<Radio250261> {

    @Override
    Class<Radio250261> screenClass() {
        return Radio250261.class;
    }

    @Override
    String title() {
        return "Jazz Lounge";
    }

    @Override
    PlaylistStatus managerStatus() {
        return Radio250261_PlaylistManager.readStatus(screen);
    }

    @Override
    boolean failureToasts() {
        return true;
    }

    @Test
    public void theTrackInfoCallbacksShowTheTagsAndTheFailureToast() throws Exception {
        open();
        AudioItem track = harness.audio.getPlaylist().getItem(0);
        TrackInfo tags = new TrackInfo();
        tags.artist = "The Owls";
        tags.album = "Nocturnes";
        tags.year = "2001";
        new Radio250261$16(screen, track).onTrackInfo(tags);
        harness.settle();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("The Owls", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Nocturnes", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2001", ((TextView) info.findViewById(R.id.year_text)).getText().toString());

        screen.showDialog(3);
        new Radio250261$18(screen).run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
