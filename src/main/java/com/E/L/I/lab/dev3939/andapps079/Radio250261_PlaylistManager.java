/*
 * Runs playlist work one request at a time on a background worker: loading a saved playlist file,
 * expanding the loaded playlist with tracks from string-array resources, and writing a playlist
 * back to a file. Each step records a PlaylistStatus both in this instance and in private
 * SharedPreferences, so other components can query progress through the static is/readStatus
 * helpers. Results go out as local broadcasts, and the current playlist is kept in a static field
 * shared with callers. A cancel request is intercepted on the main thread before it reaches the
 * worker queue, and it raises volatile flags that the worker checks after each long step.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading Radio250261 Playlists by filename,
 * expanding them and saving them.
 */
public class Radio250261_PlaylistManager extends IntentService
{
    /**
     * Private request actions, matched in onHandleIntent; ACTION_CANCEL is also matched earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.action.CANCEL";
    /**
     * Public broadcast actions that receivers register for; every broadcast also carries
     * CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the action strings, so getActionPrefix does not match
     * them.
     */
    private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.STATUS";

    /**
     * Static, so the playlist outlives any one service instance; LOAD and EXPAND replace it on
     * success, and SAVE and EXPAND read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Written on the worker thread and read by cancel and onDestroy on the main thread, hence
     * volatile; it holds either the reading loader or the writing loader, whichever was created
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, it stays true for the rest of this instance, so later LOAD and EXPAND requests in
     * the same queue report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcasts read it, so a status must be set
     * before broadcasting.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * The string names the worker thread; the initial UNKNOWN is held only in memory and is not
     * written to preferences.
     */
    public Radio250261_PlaylistManager()
    {
        super("Radio250261_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age; without this extra,
     * onHandleIntent would fall back to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio250261_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus from any context, returning UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences managerPrefs = contextWrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager", Context.MODE_PRIVATE);
        if(managerPrefs != null && managerPrefs.contains("STATUS"))
        {
            // setStatus writes only enum names, so valueOf maps the stored text back to the same
            // constant.
            status = PlaylistStatus.valueOf(managerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every ACTION_ constant in this class starts with this string, so a receiver can recognise
     * all of this service's actions by prefix.
     */
    public static String getActionPrefix()
    {
        return "com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.";
    }

    /**
     * Lets another component supply the playlist that a later EXPAND or SAVE request will use.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Radio250261_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Based on the persisted status, so it answers correctly even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expansion also counts as loading, so this returns true for both LOADING and EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Expansion counts as saving too, because EXPAND can end with a save when the request asks for
     * it.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The manager is created here rather than in the constructor because the service context
        // is not ready before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Updates the field first and then persists it, so broadcastError and readStatus both see the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences managerPrefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager", Context.MODE_PRIVATE);
        if(managerPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = managerPrefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously on the calling thread, so a status read right after
                // this call sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * IntentService queues intents and handles them one at a time, so a cancel is handled here on
     * the main thread to take effect while earlier work is still running; the intent is still
     * passed on and later reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancel(intent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Cancel loader or expander on destroy if they are still doing work
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            // Only the loader's cancel reason is set here, and not during SAVING, so a write in
            // progress is left to finish.
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Raises the shared flag and signals whichever loader or expander exists; the worker notices
     * these after its current step returns.
     */
    private void cancel(Intent intent)
    {
        cancelled = true;
        if(loader != null)
        {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if(expander != null)
        {
            expander.cancel();
        }
        // Stops the service once the worker has drained its queue.
        stopSelf();
    }

    /**
     * Invoked on the worker thread with a request to perform the action.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A LOAD intent without the age extra accepts files at most one day old;
                // createLoadIntent sets 0 to accept any age.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // LOADING is recorded before validation, so observers see a load start even for an
                // empty filename.
                setStatus(PlaylistStatus.LOADING);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked before the result, so a cancel that arrives after a
                // successful read still reports CANCELLED_LOADING and leaves the static playlist
                // unchanged.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on success; the broadcast carries the
                    // filename and the playlist id.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS gives the reason set by loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist expandedPlaylist = null;
                // A snapshot of the static field, so a concurrent setLoadedPlaylist cannot change
                // which playlist this request expands.
                Playlist currentLoadedPlaylist = loadedPlaylist;
                String playlistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                if(currentLoadedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = currentLoadedPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename does not, and savePlaylist
                // then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel raised earlier in this instance stops the request here, before any
                // resource arrays are read.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentLoadedPlaylist.id);
                    return;
                }
                else
                {
                    if(currentLoadedPlaylist != null)
                    {
                        Resources res = getResources();
                        if(res != null)
                        {
                            // The expanded playlist keeps the source id and title, and the copies
                            // below keep its folder, class name, shuffle mode and repeat mode.
                            expander = new Playlist.PlaylistExpander(currentLoadedPlaylist.id, currentLoadedPlaylist.title);
                            if(expander != null)
                            {
                                final String[] urls = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.folder = currentLoadedPlaylist.folder;
                                expander.className = currentLoadedPlaylist.className;
                                expander.shuffleMode = currentLoadedPlaylist.shuffleMode;
                                expander.repeatMode = currentLoadedPlaylist.repeatMode;
                                // The four resource arrays are passed together as parallel
                                // per-track lists.
                                expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // The expander is checked again because a cancel from the main thread may have
                // arrived during expand.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told about the expanded playlist before the broadcast
                    // goes out and before any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the EXPANDED status and broadcast, so receivers first see
                    // EXPANDED and then either SAVED or an error.
                    if(saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently held in the static field; savePlaylist
                // reports ERROR_SAVING if there is none.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Already handled in onStartCommand
            }
        }
    }

    /**
     * Handle action LoadPlaylist in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        // Each load uses a new loader stored in the shared field, so cancel and onDestroy reach
        // the loader that is currently running.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The start time is taken before reading, so the time spent reading is not counted
                // in the playlist's age.
                final long loadStartMilliseconds = System.currentTimeMillis();
                loader.read(this, filename);
                if(loader.isCancelled() || loader.hasFailed())
                {   // Cancelled or aborted: return without a playlist
                    return playlist;
                }
                // The age is the load start time minus the timestamp the loader reports for the
                // file.
                long loadedPlaylistAge = loadStartMilliseconds - loader.timestamp;
                // A maximum age of zero or less accepts a playlist of any age
                if(maxAgeMilliseconds > 0L && (loadedPlaylistAge < 0L || loadedPlaylistAge > maxAgeMilliseconds))
                {
                    // With a one-day limit, a file stamped two days earlier has an age of
                    // 172800000 ms, which exceeds 86400000, so it is STALE; a timestamp later than
                    // the start time gives a negative age and is also STALE.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only a fresh, complete read becomes a playlist, and the audio service is told
                // about it before onHandleIntent broadcasts.
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnfe)
            {   // The playlist file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Handle action SavePlaylist in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader built from the playlist replaces the shared field, so onDestroy sees
            // SAVING and leaves this write running.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                // SAVED and the broadcast follow only when write returns without throwing; the
                // early return skips the error path below.
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // go to setStatus(PlaylistStatus.ERROR_SAVING) below
            }
        }
        // Reached for a null playlist, a null or empty filename, or a write that threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends ACTION_ERROR with the current status name; the filename and playlist id are added only
     * when the caller has them.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
