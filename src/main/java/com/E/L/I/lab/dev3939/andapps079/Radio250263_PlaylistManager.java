/*
 * Loads a playlist file, expands the current playlist from string-array resources and saves it,
 * handling one queued intent at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences entry, so the static
 * status checks can read progress without a service instance. Results go out as local broadcasts
 * carrying the filename, the playlist id or the status name. The loaded or expanded playlist sits
 * in a static field, so EXPAND and SAVE act on whatever the last LOAD or EXPAND left there. CANCEL
 * takes effect in onStartCommand, which flags and cancels the running loader or expander.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio250263_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD   = "com.E.L.I.lab.dev3939.andapps079.Radio250263.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps079.Radio250263.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.E.L.I.lab.dev3939.andapps079.Radio250263.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps079.Radio250263.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED     = "com.E.L.I.lab.dev3939.andapps079.Radio250263.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps079.Radio250263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.E.L.I.lab.dev3939.andapps079.Radio250263.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.E.L.I.lab.dev3939.andapps079.Radio250263.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = "com.E.L.I.lab.dev3939.andapps079.Radio250263.PlaylistManager.broadcast.ERROR";

    /**
     * Unlike the action and broadcast names, these extra keys lack the Radio250263 segment, so
     * they do not start with getActionPrefix().
     */
    private static final String EXTRA_FILES_RES_ID        = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME            = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS              = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID         = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS   = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand cancels these from the main thread while onHandleIntent uses
     * them on the worker thread; every load or save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true within a service instance, so any later LOAD or EXPAND handled by the
     * same instance ends as cancelled; SAVE does not check it.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives a destroyed service instance and stays reachable through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio250263_PlaylistManager() {
        super("Radio250263_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which tests only positive
     * ages; a LOAD intent without this extra gets one day (86400000 ms) instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio250263_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on a missing file, an IOException, a stale timestamp, or a read that was
     * cancelled or failed. In the last case no status is set, so it stays LOADING for the caller
     * to interpret.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not add to the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    final long diff = now - loader.timestamp;
                    // With maxAgeMillis 86400000, a timestamp 25 hours old gives a diff of
                    // 90000000, which is over the limit, and one a minute ahead gives -60000; both
                    // are STALE.
                    if (maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist before the caller checks for
                    // cancellation, so it can be told of a playlist that never becomes current.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the name that setStatus stored under the same preferences file and key. It falls back
     * to UNKNOWN only when no status was ever stored; a stored string that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final android.content.SharedPreferences sp = contextWrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps079.Radio250263.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ constants, so receivers can build or filter
     * those names from it.
     */
    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps079.Radio250263.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty filename fails at once with ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is written through a PlaylistLoader that wraps it and replaces the
     * loader field.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        // Set again here because the save-after-expanding path arrives with status EXPANDED, and
        // onDestroy relies on SAVING to leave this write alone.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        else {
            try {
                // SAVED and its broadcast follow only when write returns without an IOException.
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;

        final android.content.SharedPreferences sp = getSharedPreferences("com.E.L.I.lab.dev3939.andapps079.Radio250263.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final android.content.SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status at call time, which is why every caller sets the status
     * first. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so the value survives process
     * restarts: a LOADING left by a killed process still reads as loading.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast sends through this manager, so no handler may run before onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING so a write in progress finishes, but a running or
        // pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation overrides the result, so even a non-null playlist is dropped here
                // without becoming current or being broadcast as loaded.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else {
                    // The status extra is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
                    // the loader failed without throwing.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;

                // The ids default to 0, which is no valid resource id, so callers must supply all
                // four arrays.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string blocks saving: a missing filename passes here, and
                // savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
                final boolean savePlaylistAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlist.id);

                    return;
                }
                else if (playlist != null) {
                    final android.content.res.Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String files[] = resources.getStringArray(filesResId);
                            final String titles[] = resources.getStringArray(titlesResId);
                            final String descriptions[] = resources.getStringArray(descriptionsResId);
                            final String trackTypes[] = resources.getStringArray(trackTypesResId);

                            // Copying these settings keeps the expanded playlist's folder, class,
                            // shuffle and repeat the same as the source playlist's.
                            expander.folder = playlist.folder;
                            expander.className = playlist.className;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;

                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // An expander cancelled during expand discards its result, and currentPlaylist
                // keeps the unexpanded playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }

                // The expanded playlist goes to AudioService and replaces currentPlaylist before
                // the broadcast. Any save runs afterwards, so listeners get EXPANDED before SAVED
                // or ERROR.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;

                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcast);

                    if (savePlaylistAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // A missing current playlist or filename makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before sending, so receivers that call getCurrentPlaylist see the
        // new playlist.
        currentPlaylist = playlist;

        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcast);
    }

}
