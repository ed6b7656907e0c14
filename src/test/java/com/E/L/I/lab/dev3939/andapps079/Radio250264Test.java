package com.E.L.I.lab.dev3939.andapps079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Night Owl station screen, from the launcher as a user goes. */
@RunWith(RobolectricTestRunner.class)
public class Radio250264Test {

    AppHarness harness;
    ActivityController<Radio250264> controller;
    Radio250264 screen;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
    }

    /** Opens the station from the launcher and lets its services run. */
    void open() throws Exception {
        StationListActivity launcher = Robolectric.setupActivity(StationListActivity.class);
        ListView stations = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int index = -1;
        for (int i = 0; i < stations.getAdapter().getCount(); i++) {
            if ("Night Owl".equals(stations.getAdapter().getItem(i).toString())) {
                index = i;
            }
        }
        stations.performItemClick(null, index, index);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Radio250264.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(Radio250264.class, started).setup();
        screen = controller.get();
        harness.settle();
    }

    RecyclerView rows() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        harness.settle();
    }

    void menu(int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        harness.settle();
    }

    /** Long-presses a row and picks Track info from its context menu. */
    View trackInfo(int row) throws Exception {
        rows().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = contextMenu.getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        harness.settle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void aFreshLaunchExpandsSavesShowsAndAutoplaysTheList() throws Exception {
        open();
        assertEquals(2, rows().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Radio250264_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath("Radio250264_playlist.json").exists());
        assertTrue(harness.audio.isPlaying());
        assertEquals(harness.streamUrl(), harness.audio.getCurrentItem().url);
        assertEquals("Night Owl", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aSecondLaunchLoadsTheSavedListAndRefreshExpandsItAgain() throws Exception {
        open();
        controller.pause().stop().destroy();
        harness.settle();
        harness.stopServer();
        open();
        // Without the server an expansion would lose the live stream: the list came from the file.
        assertEquals(2, rows().getAdapter().getItemCount());

        harness.startServer();
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Radio250264_PlaylistManager.readStatus(screen));
        assertEquals(2, rows().getAdapter().getItemCount());
    }

    @Test
    public void playPauseAndStopDriveTheServiceAndTheControlsFollow() throws Exception {
        open();
        click(R.id.pause);
        assertTrue(harness.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.play);
        assertTrue(harness.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.stop);
        assertTrue(harness.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void tappingAnotherRowPlaysIt() throws Exception {
        open();
        rows().findViewHolderForAdapterPosition(1).itemView.performClick();
        harness.settle();
        assertTrue(harness.audio.isPlaying());
        assertEquals("ident.mp3", harness.audio.getCurrentItem().url);
        assertEquals("Night Owl station ident", text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheServersStatusAndAStoppedServerEndsInTheToast() throws Exception {
        open();
        View info = trackInfo(0);
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Owl Song"));
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));

        harness.stopServer();
        trackInfo(0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failed stream is remembered: the next lookup shows the item alone. (Robolectric
        // prepares a managed dialog only when it creates it, so the old one is dropped first.)
        screen.removeDialog(2);
        View empty = trackInfo(0);
        assertEquals("Night Owl", ((TextView) empty.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void menuItemsSetTheModesStopAndToast() throws Exception {
        open();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audio.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audio.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(harness.audio.isStopped());
    }

    @Test
    public void rotationKeepsTheListAndTheInfoDialog() throws Exception {
        open();
        trackInfo(0);
        controller.recreate();
        screen = controller.get();
        harness.settle();
        assertEquals(2, rows().getAdapter().getItemCount());
        assertEquals("Night Owl", text(R.id.track_title));
        assertTrue(harness.audio.isPlaying());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text));
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        open();
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(StationListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theTrackInfoCallbacksShowTheTagsAndTheFailureToast() throws Exception {
        open();
        AudioItem ident = harness.audio.getPlaylist().getItem(1);
        TrackInfo tags = new TrackInfo();
        tags.artist = "The Owls";
        tags.album = "Nocturnes";
        tags.year = "2001";
        new Radio250264$16(screen, ident).onTrackInfo(tags);
        harness.settle();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("The Owls", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Nocturnes", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2001", ((TextView) info.findViewById(R.id.year_text)).getText().toString());

        screen.showDialog(3);
        new Radio250264$18(screen).run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
