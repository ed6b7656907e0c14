package com.E.L.I.lab.dev3939.andapps079;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The station screens whose own classes are their track-info callbacks and their playlist
 * manager: the station's tracks with the player controls, the list loaded or expanded by the
 * station's manager and played by AudioService, and the track-info dialog (2) with its wait
 * dialog (3), as the other station screens have them.
 */
abstract class TrackInfoActivity extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps079.";
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    private static final int MORE_INFORMATION_MENU_GROUP = 6;

    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

    private final Class<?> playlistManager;
    private final String playlistPath;
    private final int[] trackArrays;
    private final Handler handler = new Handler();

    Playlist playlist;
    AudioService audioService;
    /** A fresh launch plays the list once it and the service are there. */
    private boolean autoPlayOnStart;
    private LocalBroadcastManager localBroadcastManager;
    private RecyclerView recyclerView;
    private View trackInfoView;

    /**
     * @param playlistManager the station's playlist manager service
     * @param playlistPath the key of the station's list: its id and the folder of its assets
     * @param trackArrays the station's files, titles, descriptions and track types arrays
     */
    TrackInfoActivity(Class<?> playlistManager, String playlistPath, int... trackArrays) {
        this.playlistManager = playlistManager;
        this.playlistPath = playlistPath;
        this.trackArrays = trackArrays;
    }

    /** The list that the station's manager last loaded or expanded. */
    abstract Playlist getManagerPlaylist();

    /** Hands the station's manager the list that it expands. */
    abstract void setManagerPlaylist(Playlist playlist);

    /** The stream whose status lookup last failed with -1 or -3. */
    abstract String getLastBadStream();

    /** The screen's StatusCallback: answers a stream's status lookup. */
    abstract MetadataLoadTask.LoaderListener newStatusCallback(AudioItem item);

    /** The screen's TagCallback: answers a file's tag lookup. */
    abstract TrackInfoListener newTagCallback(AudioItem item);

    /** The screen's NoTagsCallback: shows the item alone when its tags cannot be read. */
    abstract Runnable newNoTagsCallback(AudioItem item);

    /** Replaces the wait dialog by the item's info with its stream's status. */
    abstract void showTrackInfo(AudioItem item, StreamInfo info);

    /** Puts the screen's track-info fields into dialog 2. */
    abstract void updateTrackInfoViews();

    /** Dialog 2 was closed with its button or cancelled. */
    abstract void onTrackInfoClosed();

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
            // The list that the service plays is shown as the service's own, with its current track.
            if (isPlayingThisPlaylist()) {
                playlist = audioService.getPlaylist();
            }
            refreshList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlaybackUi();
            String error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
            if (error != null && isPlayingThisPlaylist()) {
                ((TextView) findViewById(R.id.track_title)).setText(error);
            }
        }
    };

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (managerAction("broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // A missing or stale file is rebuilt from the station's arrays.
                expandPlaylist();
            } else if (managerAction("broadcast.ERROR").equals(action)) {
                if (playlist == null) {
                    Toast.makeText(TrackInfoActivity.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                playlist = getManagerPlaylist();
                refreshList();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        musicControls.setLayoutResource(R.layout.radio_controls);
        musicControls.setInflatedId(View.NO_ID);
        musicControls.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop}) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Recreating the screen, or opening it from the playback notification, does not restart the stream.
        autoPlayOnStart = savedInstanceState == null && !getIntent().getBooleanExtra("fromNotification", false);
        startService(new Intent(managerAction("action.LOAD"), null, this, playlistManager)
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", getPlaylistFileName()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioService.class), playerConnection, Context.BIND_AUTO_CREATE);

        IntentFilter audio = new IntentFilter();
        for (String broadcast : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            audio.addAction(PREFIX + "broadcast." + broadcast);
        }
        audio.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(audioServiceReceiver, audio);

        IntentFilter manager = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            manager.addAction(managerAction("broadcast." + broadcast));
        }
        manager.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistManagerReceiver, manager);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(playerConnection);
        audioService = null;
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
    }

    private String managerAction(String name) {
        return PREFIX + getClass().getSimpleName() + ".PlaylistManager." + name;
    }

    private String getPlaylistFileName() {
        return getClass().getSimpleName() + "_playlist.json";
    }

    /** Hands the manager an empty list owned by this screen and has it expanded from the station's arrays and saved. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = playlistPath;
        expander.className = getClass().getName();
        setManagerPlaylist(expander.build());
        String extra = PREFIX + "PlaylistManager.extra.";
        startService(new Intent(managerAction("action.EXPAND"), null, this, playlistManager)
                .putExtra(extra + "FILES_RES_ID", trackArrays[0])
                .putExtra(extra + "TITLES_RES_ID", trackArrays[1])
                .putExtra(extra + "DESCRIPTIONS_RES_ID", trackArrays[2])
                .putExtra(extra + "TRACK_TYPES_RES_ID", trackArrays[3])
                .putExtra(extra + "FILENAME", getPlaylistFileName())
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
    }

    /** Shows the list, plays it on a fresh launch unless the service plays another one, and shows the playback. */
    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            // The rows look like the other stations' rows.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250260));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        if (autoPlayOnStart && playlist != null && audioService != null) {
            autoPlayOnStart = false;
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                playTrack(0);
            }
        }
        updatePlaybackUi();
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /** Shows what the service does with this list: the track's title and time, and play or pause. */
    private void updatePlaybackUi() {
        if (!isPlayingThisPlaylist()) {
            return;
        }
        boolean stopped = audioService.isStopped();
        boolean halted = stopped || audioService.isPaused();
        ((TextView) findViewById(R.id.track_title)).setText(stopped ? "" : audioService.getNowPlayingText());
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(audioService.getPosition()));
        findViewById(R.id.play).setVisibility(halted ? View.VISIBLE : View.GONE);
        findViewById(R.id.pause).setVisibility(halted ? View.GONE : View.VISIBLE);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void playTrack(int index) {
        audioService.setPlaylist(playlist);
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", index));
    }

    @Override
    public void onClick(View v) {
        if (playlist == null || audioService == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.indicator_shuffle) {
            boolean on = playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
            setModes(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, playlist.repeatMode,
                    on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(playlist.repeatMode.ordinal() + 1) % 3];
            setModes(playlist.shuffleMode, mode, new int[] {R.string.repeat_is_off, R.string.repeating_current_song,
                    R.string.repeating_all_songs}[mode.ordinal()]);
        } else if (id == R.id.play) {
            playTrack(playlist.getCurrentIndex());
        } else if (!isPlayingThisPlaylist()) {
            // While another list plays, previous and next only move this list's selection.
            if (id == R.id.prev) {
                playlist.previous();
            } else if (id == R.id.next) {
                playlist.advance(Playlist.AdvanceType.MANUAL);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        } else {
            String action = id == R.id.pause ? audioService.getPauseAction() : id == R.id.stop ? audioService.getStopAction()
                    : id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    /** Sets the modes on the list and on the service's copy of it. */
    private void setModes(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode, int toastId) {
        for (Playlist list : new Playlist[] {playlist, isPlayingThisPlaylist() ? audioService.getPlaylist() : playlist}) {
            list.shuffleMode = shuffleMode;
            list.repeatMode = repeatMode;
        }
        Toast.makeText(this, toastId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTrackSelected(int position) {
        if (position >= 0 && playlist != null && audioService != null) {
            playTrack(position);
        }
    }

    @Override
    public void onTrackMenuCreate(ContextMenu menu, int index) {
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MORE_INFORMATION_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    /** Track info: shows the wait dialog and looks the item up, as the other station screens do. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = playlist == null ? null : playlist.getItem(menuItem.getItemId());
        if (menuItem.getGroupId() != MORE_INFORMATION_MENU_GROUP || item == null) {
            return super.onContextItemSelected(menuItem);
        }
        showDialog(PROGRESS_DIALOG);
        if (item.type.isLive()) {
            // A stream whose status lookup failed before is shown without a status.
            if (item.url != null && !item.url.equals(getLastBadStream())) {
                new MetadataLoadTask(newStatusCallback(item)).execute(item.url);
            } else {
                showTrackInfo(item, StreamInfo.empty());
            }
        } else if (item.isAsset()) {
            try {
                String folder = playlist.folder;
                new AssetInfoTask(newTagCallback(item)).execute(
                        getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url));
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(newNoTagsCallback(item));
            }
        } else {
            new StreamInfoTask(newTagCallback(item)).execute(item.url);
        }
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.canReachParent(this, "material");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == PROGRESS_DIALOG) {
            ProgressDialog wait = new ProgressDialog(this);
            wait.setMessage(getString(R.string.getting_track_info));
            wait.setIndeterminate(true);
            return wait;
        }
        if (id == TRACK_INFO_DIALOG) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onTrackInfoClosed();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onTrackInfoClosed();
                        }
                    }).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            updateTrackInfoViews();
        }
    }

    /** Puts the fields into dialog 2, once it exists; a row whose field is empty is hidden. */
    void showTrackInfoFields(String title, String artist, String album, String year, String shoutcast, String description) {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                title == null || title.isEmpty() ? getString(R.string.track_has_no_title) : title);
        String[] values = {artist, album, year, shoutcast, description};
        int[][] rows = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text},
        };
        for (int i = 0; i < rows.length; i++) {
            int visibility = values[i] == null || values[i].isEmpty() ? View.GONE : View.VISIBLE;
            for (int id : rows[i]) {
                trackInfoView.findViewById(id).setVisibility(visibility);
            }
            ((TextView) trackInfoView.findViewById(rows[i][2])).setText(values[i]);
        }
    }

    /** Names a row of dialog 2 after what the screen puts in it. */
    void setTrackInfoHeading(int headingId, int textId) {
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(headingId)).setText(textId);
        }
    }

    /** Opens dialog 2 at its top. */
    void scrollTrackInfoToTop() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    /** The item's title, and the song on its stream when a status names one. */
    static String titleWithSong(AudioItem item, StreamInfo info) {
        String newline = System.getProperty("line.separator");
        return info != null && info != StreamInfo.empty() && info.getStreamTitle().length() > 0
                ? item.title + newline + newline + info.getStreamTitle() : item.title;
    }

    /** The status lines of a live stream, as the station screens write them; none without a status. */
    String streamDetails(StreamInfo info) {
        if (info == null || info == StreamInfo.empty()) {
            return "";
        }
        String newline = System.getProperty("line.separator");
        return getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                + getString(R.string.metadata_bitrate, info.bitrate);
    }
}
