/*
 * Shared Robolectric suite that each station screen's subclass runs against its own screen. Every
 * test opens the screen by tapping its entry in the launcher's list and lets the harness settle
 * pending work. It then checks the list rows, the harness's audio service, the on-screen controls,
 * toasts and dialogs. Subclasses supply the screen class, its title and its playlist manager's
 * status, and override the flag methods where their screen behaves differently. The `controller`
 * and `screen` fields are set only by `open()`, so the helpers below must not be called before it.
 */
package com.E.L.I.lab.dev3939.andapps079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/**
 * The jobs every station screen does, from the launcher as a user goes. Each screen's test names
 * its screen, its title and its playlist manager's status.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StationScreenTest<S extends AndromoActivity> {

    /**
     * The activity class that the launcher's tap must start, and that `open()` then builds from
     * the started intent.
     */
    abstract Class<S> screenClass();

    /** The screen's title, which is also its first track's. */
    abstract String title();

    /**
     * Read after `open()` or a refresh has settled; both the fresh-launch test and the refresh
     * test expect `SAVED` at that point.
     */
    abstract PlaylistStatus managerStatus();

    /** The number of entries in the station's track arrays. */
    int rowCount() {
        return 1;
    }

    /** Whether a failed status lookup ends in the "unable to get track info" toast. */
    boolean failureToasts() {
        // When true, the track-info test expects the first lookup without a server to end in the
        // toast, and picks Track info a second time to reach the dialog.
        return false;
    }

    /** Whether the menu's shuffle and repeat items toast. */
    boolean menuToasts() {
        return false;
    }

    /** Whether the screen has the options menu; the others set the modes with the controls' indicators. */
    boolean hasOptionsMenu() {
        return true;
    }

    AppHarness harness;
    ActivityController<S> controller;
    /**
     * Reassigned after `recreate()` in the rotation test, because recreating yields a new activity
     * instance and the old one is destroyed.
     */
    S screen;

    /**
     * A new harness for each test, closed in `tearDown`, so a server stopped in one test does not
     * carry into the next.
     */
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
        // `setupActivity` drives the launcher through create, start and resume, so its list
        // adapter is filled before it is read.
        StationListActivity launcher = Robolectric.setupActivity(StationListActivity.class);
        ListView stations = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The launcher is expected to list exactly six stations.
        assertEquals(6, stations.getAdapter().getCount());
        // This is a linear search on each item's text; if two items match, the last one wins. If
        // none matches, `index` stays -1 and the started-activity check below fails the test.
        int index = -1;
        for (int i = 0; i < stations.getAdapter().getCount(); i++) {
            if (title().equals(stations.getAdapter().getItem(i).toString())) {
                index = i;
            }
        }
        stations.performItemClick(null, index, index);
        // Under Robolectric the click only records the intent. The screen is then built from that
        // same intent, so any extras the launcher attached reach it.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screenClass().getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(screenClass(), started).setup();
        screen = controller.get();
        // Lets the screen's services and background work finish, so the list and playback are in
        // place before any assertion.
        harness.settle();
    }

    RecyclerView rows() {
        // A RecyclerView binds no view holders until it is measured and laid out. Sizing it to 480
        // by 800 makes the visible rows bind, so `findViewHolderForAdapterPosition` can return
        // them.
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Settling after each action lets the service's responses reach the UI before the caller
     * asserts.
     */
    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        harness.settle();
    }

    void menu(int id) throws Exception {
        // Calls the handler directly with a fake item, so the item does not need to be visible in
        // the menu.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        harness.settle();
    }

    /** Long-presses a row and picks Track info from its context menu. */
    View trackInfo(int row) throws Exception {
        rows().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = contextMenu.getListView();
        // Picks the context menu's first entry, which is Track info; the view returned is taken
        // from the dialog that is newest after the settle.
        items.performItemClick(items.getChildAt(0), 0, 0);
        harness.settle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void aFreshLaunchExpandsSavesShowsAndAutoplaysTheList() throws Exception {
        open();
        assertEquals(rowCount(), rows().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, managerStatus());
        // The saved list lives in the app's files directory under the screen's simple class name
        // followed by `_playlist.json`.
        assertTrue(screen.getFileStreamPath(screenClass().getSimpleName() + "_playlist.json").exists());
        assertTrue(harness.audio.isPlaying());
        assertEquals(harness.streamUrl(), harness.audio.getCurrentItem().url);
        assertEquals(title(), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aSecondLaunchLoadsTheSavedList() throws Exception {
        open();
        // Takes the first screen all the way to destroyed, so the second `open()` builds a fresh
        // activity that must load its list again.
        controller.pause().stop().destroy();
        harness.settle();
        harness.stopServer();
        open();
        // Without the server an expansion would fail: the list came from the file.
        assertEquals(rowCount(), rows().getAdapter().getItemCount());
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
        // After stop, the elapsed time reads `0:00` and the title field is cleared.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        open();
        // Stops first, so any playing state seen afterwards comes from the tap and not from
        // autoplay. The tapped row is the last one; with the default `rowCount()` of 1, that is
        // row 0.
        click(R.id.stop);
        int row = rowCount() - 1;
        rows().findViewHolderForAdapterPosition(row).itemView.performClick();
        harness.settle();
        assertTrue(harness.audio.isPlaying());
        assertEquals(harness.audio.getPlaylist().getItem(row).url, harness.audio.getCurrentItem().url);
        assertEquals(harness.audio.getPlaylist().getItem(row).title, text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheServersStatusOrNoneWithoutAServer() throws Exception {
        open();
        View info = trackInfo(0);
        // `Owl Song` is expected at the end of the title line while the harness server is up. The
        // status line must start with the online string and contain the bitrate string formatted
        // with 128.
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Owl Song"));
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));

        // Without a server the lookup fails; the stream is remembered and shown without a status.
        // (Robolectric prepares a managed dialog only when it creates it, so the old one goes first.)
        harness.stopServer();
        // Removes managed dialog 2 so that the next pick creates it anew and fills it from the
        // failed lookup.
        screen.removeDialog(2);
        View empty = trackInfo(0);
        // On screens that toast, the first pick without a server shows only the toast. A second
        // pick then opens the dialog that is checked below.
        if (failureToasts()) {
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            empty = trackInfo(0);
        }
        assertEquals(title(), ((TextView) empty.findViewById(R.id.title_text)).getText().toString());
        // With no status available, the status line is hidden rather than left empty.
        assertEquals(View.GONE, empty.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theIndicatorsAndTheMenuSetTheModes() throws Exception {
        open();
        // The shuffle indicator toggles between `SHUFFLE` and `SEQUENTIAL`, and only the switch to
        // `SHUFFLE` is checked for its toast.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audio.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, harness.audio.getShuffleMode());
        // The repeat indicator goes round its three modes.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(R.id.indicator_repeat);
            assertEquals(mode, harness.audio.getPlaylist().repeatMode);
        }
        // After one full round of the repeat indicator, the newest toast is the one for repeat
        // off.
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Screens without an options menu end the test here, since their modes were already set
        // through the indicators.
        if (!hasOptionsMenu()) {
            return;
        }
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audio.getShuffleMode());
        if (menuToasts()) {
            assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        }
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audio.getPlaylist().repeatMode);
        if (menuToasts()) {
            assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        }

        // Records every broadcast sent with this screen's expansion action, so the test can check
        // that one refresh expands the list exactly once.
        java.util.List<Intent> expanded = new java.util.ArrayList<>();
        AppHarness.record(expanded, "com.E.L.I.lab.dev3939.andapps079." + screenClass().getSimpleName()
                + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        // Deliberately not settled yet, so that the in-progress state is still visible for the
        // next check.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // While the list expands, a progress view stands in the toolbar in place of Refresh.
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).getActionView().isShown());
        harness.settle();
        assertEquals(1, expanded.size());
        assertEquals(PlaylistStatus.SAVED, managerStatus());
        assertEquals(rowCount(), rows().getAdapter().getItemCount());
        // The list that comes back keeps the shuffle mode the user chose.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audio.getShuffleMode());

        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(harness.audio.isStopped());
    }

    @Test
    public void rotationKeepsTheListAndTheInfoDialog() throws Exception {
        open();
        trackInfo(0);
        // `recreate()` destroys the screen and builds a new one, as on a configuration change.
        // `screen` must be reread, or later lookups would hit the destroyed instance.
        controller.recreate();
        screen = controller.get();
        harness.settle();
        assertEquals(rowCount(), rows().getAdapter().getItemCount());
        assertEquals(title(), text(R.id.track_title));
        assertTrue(harness.audio.isPlaying());
        // The info dialog must be showing again after recreation and still hold its status line.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text));
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        open();
        // `android.R.id.home` is the toolbar's Up button. The screen must start the launcher and
        // finish itself.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(StationListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
