/*
 * Plays one Playlist at a time with at most one MediaPlayer, driven by start intents and by the
 * player's prepared, completion and error callbacks. It reports each change as a local broadcast:
 * state, track, now-playing text, errors and, while playing, the position once a second. The live
 * instance is kept in a static field so that playlist managers can hand it reloaded or expanded
 * lists through adopt, which moves the work onto the main-looper handler. When PLAY names a list
 * the service does not hold, it fires the request's load intent and keeps the list id and index
 * until adopt receives that list.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the stations' playlists with MediaPlayer. The screens bind to it for its state and start
 * it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it answers with local broadcasts and
 * stays in the foreground while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; getPosition reports -1 during it.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps079.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy; volatile because adopt reads it from a manager's
     * worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Sent with every STATE_CHANGED broadcast; a PLAY without the extra keeps the previous value.
     */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean autoPlay;
    /** A PLAY that waits for the playlist manager to load the list it names. */
    private String pendingPlaylistId;
    /**
     * Stays -1 when the deferred PLAY gave no index; adopt then plays from index 0.
     */
    private int pendingIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /**
     * Reschedules itself every 1000 ms only while Playing; any other state ends the chain, and
     * setState restarts it.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Main-looper handler, so the ticker and adopt's work run on the same thread as
        // onStartCommand.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; older versions ignore the channel id given
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so adopt calls made during teardown are dropped.
        instance = null;
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like an unknown action: nothing happens.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // A PLAY for a list the service does not hold, or when it holds none, is deferred: the
            // load intent asks a manager for the list, and adopt starts playback when it arrives.
            // Without a load intent the request is dropped.
            if (playlist == null || (playlistId != null && !playlistId.equals(playlist.id))) {
                PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        broadcastError(e.getMessage());
                    }
                }
            } else if (state == PlaybackState.Paused && (index < 0 || index == playlist.getCurrentIndex())) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Without an index it replays the current track, or track 0 when the current index
                // is -1.
                play(index < 0 ? Math.max(0, playlist.getCurrentIndex()) : index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // Plays whatever index previous() leaves current, even if it did not move.
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // NEXT plays only when advance reports a new track; otherwise nothing changes.
            if (playlist.advance(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // The old player is released before the new one is built, so at most one player exists at
        // a time.
        release();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // An index that yields no item stops playback instead of failing later.
        if (item == null) {
            stop();
            return;
        }
        nowPlayingText = item.title == null ? "" : item.title;
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset urls are relative to the playlist's folder when it has one; folder music
                // with url a.mp3 opens music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder == null ? item.url : playlist.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closing the descriptor right after setDataSource is allowed; the player does not
                // need it open afterward.
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stop();
            broadcastError(e.getMessage());
            return;
        }
        // Set before onPrepared can run: play runs on the main thread, and the player's callbacks
        // reach it only after this method returns.
        setState(PlaybackState.Preparing);
        // Rebuilt for each track under the same id, so the notification title follows the track.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(ownerScreen())
                .setOngoing(true)
                .build());
    }

    /** Opens the screen that owns the playlist, telling it that it came from the notification. */
    private PendingIntent ownerScreen() {
        // Without a class name the notification gets no content intent, and tapping it opens
        // nothing.
        if (playlist.className == null) {
            return null;
        }
        Intent open = new Intent().setComponent(new ComponentName(this, playlist.className))
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the latest
        // playlist's screen replaces the earlier target.
        return PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // Passing true also removes the playback notification.
        stopForeground(true);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a track, advance with AUTOMATIC picks what plays next; when it reports
        // nothing, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player is released and the state goes to Stopped before the error is reported.
        stop();
        broadcastError(getString(R.string.error_playing_track, nowPlayingText));
        // Returning true marks the error handled, so the player does not follow it with
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        // Broadcasts even when the state did not change. It also restarts the ticker, which sends
        // one position at once when Playing and otherwise stops.
        state = newState;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
        handler.removeCallbacks(positionTicker);
        positionTicker.run();
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Plays or prepares a live stream. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A paused or preparing stream still counts; only Stopped ends streaming.
        return state != PlaybackState.Stopped && item != null && item.type.isLive();
    }

    /** Milliseconds into the track, or -1 without one. */
    public int getPosition() {
        // -1 while Preparing, since the player has no position before onPrepared.
        return (player == null || state == PlaybackState.Preparing) ? -1 : player.getCurrentPosition();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Whether a list that a playlist manager reloads starts playing when the service takes it. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Goes back to the start of the current track. */
    public void resetPosition() {
        // Streams and preparing players are not rewound; after stop the player is null and nothing
        // happens.
        if (player != null && state != PlaybackState.Preparing && !isStreaming()) {
            player.seekTo(0);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist it reports SEQUENTIAL.
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** A playlist manager read this list from its file; the service takes it if it plays it. */
    static void onPlaylistLoaded(Playlist reloaded) {
        adopt(reloaded);
    }

    /** A playlist manager expanded this list; the service takes it if it plays it. */
    static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    /**
     * Called on a manager's worker thread. The service takes a copy of the list it plays, keeping
     * its place, or the list that a waiting PLAY asked the manager to load, and then plays it.
     */
    private static void adopt(final Playlist copy) {
        // Read once into a local, so onDestroy clearing the field cannot slip in between the null
        // check and the post.
        final AudioService service = instance;
        // Lists without an id are ignored, since both branches below match by id.
        if (service == null || copy == null || copy.id == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a copy of the list being played replaces it. The current item is found
                // again in the copy by type and url; the loop does not break, so with duplicates
                // the last match wins, and with no match the copy keeps its own index.
                if (service.playlist != null && copy.id.equals(service.playlist.id)) {
                    AudioItem current = service.playlist.getCurrentItem();
                    service.playlist = copy;
                    for (int i = 0; current != null && i < copy.size(); i++) {
                        if (current.matches(copy.getItem(i))) {
                            copy.setCurrentIndex(i);
                        }
                    }
                    // Restarts only when stopped, autoPlay is on and the copy has a current track;
                    // if a track is already playing, its player keeps running on the new list.
                    if (service.autoPlay && service.state == PlaybackState.Stopped && copy.getCurrentIndex() >= 0) {
                        service.play(copy.getCurrentIndex());
                    }
                } else if (copy.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = copy;
                    // A deferred PLAY without an index (-1) starts at track 0.
                    service.play(Math.max(0, service.pendingIndex));
                }
            }
        });
    }
}
