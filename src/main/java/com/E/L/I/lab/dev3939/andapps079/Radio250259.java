/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it start-service intents while reflecting its state through local
 * broadcasts. The playlist is either built straight from resource arrays in onCreate or loaded and
 * expanded by Radio250259_PlaylistManager, whose broadcasts replace the playlist field and hand it
 * to the audio service. onStart binds the audio service and registers the broadcast receivers, and
 * onStop unbinds and unregisters them, so the receivers only act between those two calls. Track
 * details are fetched by background tasks behind a progress dialog. Ringtone, notification and
 * alarm actions first obtain the write-settings and storage permissions, then start
 * SetRingtoneService.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and both PlaylistAdapter callbacks, which is why
 * refreshAdapter passes this activity to the adapter for the item-click and context-menu roles.
 */
public class Radio250259 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * setContentView() uses the main layout, onCreate inflates the live controls layout into the
     * music_controls ViewStub, and refreshAdapter hands the row layout to each new
     * PlaylistAdapter.
     */
    private static final int ACTIVITY_RESOURCE_ID = R.layout.audio_main;
    private static final int LIVE_CONTROLS_RESOURCE_ID = R.layout.radio_controls;
    private static final int LIST_ROW_RESOURCE_ID = R.layout.audio_list_row_radio250259;

    /**
     * getEventName lower-cases this prefix and appends "_event", so "Radio" yields "radio_event".
     */
    private static final String EVENT_NAME_PREFIX = "Radio";

    // saved instance state keys
    private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
    /**
     * GettingTrackInfoKey holds the pending AudioItem as a Parcelable; when onCreate finds it,
     * savedTrackInfo becomes true and the playlist reload uses a max age of 0 instead of a day.
     */
    private static final String GettingTrackInfoKey = "GettingTrackInfo";
    private static final String LastBad7HtmlKey = "LastBad7Html";
    private static final String TrackInfoTitleKey = "TrackInfoTitle";
    private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String TrackInfoArtistKey = "TrackInfoArtist";
    private static final String TrackInfoYearKey = "TrackInfoYear";
    private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
    /**
     * onSaveInstanceState writes this key only while the info dialog is showing and its scroll
     * view exists, so onCreate reads it with a default of 0.
     */
    private static final String TrackInfoScrollYKey = "TrackInfoScrollY";
    /**
     * Stores refreshProgressShown, a request to show refresh progress that was made before the
     * options menu existed and is applied by onCreateOptionsMenu.
     */
    private static final String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";
    private static final String NeedRefreshActionItemKey = "NeedRefreshAction";
    private static final String PlaylistIsExpandableKey = "PlaylistIsExpandable";
    private static final String StatusTextKey = "StatusText";

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private static String getEventName()
    {
        return EVENT_NAME_PREFIX.toLowerCase() + "_event";
    }

    /**
     * These four fixed flags describe a live, non-seekable stream that shows now-playing text and
     * needs no cache sync; the false from needsCacheSync is what onServiceConnected passes to
     * setAutoPlay.
     */
    private static boolean isSeekable()
    {
        return false;
    }

    private static boolean isLiveStream()
    {
        return true;
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    private static boolean needsCacheSync()
    {
        return false;
    }

    /**
     * Registered in onStart for five service actions and unregistered in onStop. Each broadcast is
     * dropped unless the service's playlist is this activity's list, so a different list playing
     * in the same service leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // isPlayingPlaylist also returns false when audioService or playlist is null, so no
            // broadcast is acted on before the service connects.
            if (!isPlayingPlaylist())
                return;

            if ("com.E.L.I.lab.dev3939.andapps079.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateValue = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing (NullPointerException) or
                // names no PlaybackState constant (IllegalArgumentException), so the service must
                // send a constant's exact name.
                final AudioService.PlaybackState state = Enum.valueOf(AudioService.PlaybackState.class, stateValue);
                switch (state)
                {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, restarts the time blinker and resets the seek bar and time to 0:00.
                    case Preparing:
                        // set title to something
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // show stop button, hide others
                        updateControls(true);

                        // start time display
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // seekbar
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // display time
                        setTimeText("0:00");

                        break;
                    // onStop clears seekBar, so the Stopped branch looks it up again before
                    // resetting it to 0.
                    case Stopped:
                        // seekbar
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // display time
                        setTimeText("0:00");

                        // show play/pause, hide stop
                        updateControls(false);

                        // start time display
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // set title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    // refreshPlaybackUi writes the title when the view reference was cleared, sets
                    // the time, and posts the progress ticker that repeats each second while the
                    // service plays.
                    case Playing:
                        isSeekable();
                        isLiveStream();
                        refreshPlaybackUi();

                        // show stop button, hide others
                        updateControls(true);

                        // start time display
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pause switches the play button back on through updateControls(false) and
                    // stops the blinker without touching the seek bar or time text.
                    case Paused:
                        // show play button, hide others
                        updateControls(false);

                        // stop time display
                        if (blinker != null)
                            blinker.stop();
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so each one can show the current playing,
                // paused or stopped state; recycler is assumed to be set, which onCreate does.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            // The seek position is formatted with TimeFormatter for the time label; a missing
            // extra defaults to 0 and shows as the start of the track.
            if ("com.E.L.I.lab.dev3939.andapps079.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps079.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    isLiveStream();
                    final int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps079.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // Empty or missing text becomes the no_track string. Non-empty text becomes "" when
            // the service is stopped and the title is not already the placeholder; for example,
            // with the service stopped and the title "Song A", a broadcast of "Song B" clears the
            // title instead of showing it.
            if ("com.E.L.I.lab.dev3939.andapps079.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }

                setTrackTitle(text);

                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps079.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // The service's error message replaces the track title; a null message leaves the
            // title as it was.
            if ("com.E.L.I.lab.dev3939.andapps079.broadcast.ERROR".equals(action))
            {
                final String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);

                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            needsCacheSync();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.ERROR".equals(action))
            {
                return;
            }
        }
    }

    /**
     * Reacts to the playlist manager's load, expand and error broadcasts, replacing the playlist
     * field, pushing it to the audio service and updating the refresh progress in the menu.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is decided before the playlist field is replaced: it is true when the
                // service holds no list or holds the same list as the old field, so the comparison
                // is made against the list the user was looking at.
                boolean updatePlaybackService = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist)))
                    updatePlaybackService = true;

                // Repeat comes from the stored mode, OFF when none is stored; shuffle from
                // getPlaylistMode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded list is read from the manager's static current playlist, not from the
                // intent; when that is null the current playlist, adapter and service stay
                // unchanged.
                final Playlist list = Radio250259_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track index and playback
                    // state over to the new list before the adapter redraws with it.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // Writes the list back through the manager, which also makes it the manager's
                    // current playlist.
                    savePlaylist();

                    if (updatePlaybackService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekable();
                    isLiveStream();
                    refreshPlaybackUi();

                    // When the service is paused on this list, the blinker is stopped, as in the
                    // Paused branch of AudioServiceReceiver.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.stop();
                        }
                    }

                    needsCacheSync();
                }

                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable stored list, so the playlist is rebuilt from the resource arrays;
                // expandPlaylist also shows refresh progress until PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING status arrives.
                expandPlaylist();
                return;
            }

            // Mirrors PLAYLIST_LOADED but skips savePlaylist, because expandPlaylist already asked
            // the manager to save after expanding. Refresh progress is hidden even if no list came
            // back.
            if ("com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updatePlaybackService = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist)))
                    updatePlaybackService = true;

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist list = Radio250259_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (updatePlaybackService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    needsCacheSync();
                }

                hideRefreshAction();

                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusValue = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // A null status is ignored, while a name that is not a PlaylistStatus constant
                    // makes valueOf throw. Only ERROR_EXPANDING clears the refresh progress; load
                    // and save errors change nothing visible.
                    final PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusValue);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }

                return;
            }
        }
    }

    /**
     * Background task that reconciles the cache service's per-URL records with files on disk and
     * with the audio service's playback state. Its activity field must be set before execute,
     * because doInBackground dereferences it at once.
     */
    final class SyncCacheTask extends AsyncTask<Object, Object, Object>
    {
        Radio250259 activity;

        // Runs in UI thread, after doInBackground()
        @Override
        protected final void onPostExecute(final Object result)
        {
            // doInBackground returns true when it changed any cache record; the rows are then
            // redrawn, unless the task was cancelled first.
            final Boolean bResult = (Boolean)result;
            if (!isCancelled() && bResult)
            {
                if (activity.recycler != null)
                {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        // Runs in UI thread, after canceling a task
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(final Object... unused)
        {
            // Becomes true when any setDownloaded or setStatus call is made, which tells
            // onPostExecute to refresh the list.
            boolean result = false;

            // With no playlist or no bound cache service there is nothing to compare, and false
            // skips the redraw.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                return false;
            }

            final boolean bCacheEnabled = CachePolicy.isCacheEnabled();
            final boolean bAutoDownload = CachePolicy.isAutoDownloadEnabled();

            // Two loops: with a bound audio service the cache status also follows playback;
            // without one, only download flags are checked against files.
            if (activity.audioService != null)
            {
                // When another list is playing, currentItem is AudioItem.empty(), so no row of
                // this list is treated as the current track.
                final boolean isPlayingPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                final AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                final int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    // The item URL is the cache key used for every lookup and update below.
                    final String key = item.url;
                    final boolean isCurrentItem = item.matches(currentItem);

                    if (activity.audioCacheService.isLoaded(key))
                    {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                        // synchronize canonical 'cached' property with file existence
                        if (cacheItem.downloaded)
                        {
                            boolean exists = false;
                            if (bCacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null &&
                                    cacheItem.filePath.length() > 0)
                            {
                                final File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
                                exists = file.exists();
                            }

                            if (!exists)
                            {
                                activity.audioCacheService.setDownloaded(key, false);
                                result = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean exists = false;
                            if (bCacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null &&
                                    cacheItem.filePath.length() > 0)
                            {
                                final File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
                                exists = file.exists();
                            }

                            if (exists)
                                activity.audioCacheService.setDownloaded(key, true);
                            else
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                            result = true;
                        }

                        // download queued item if auto-downloading
                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, a QUEUED entry starts downloading only if the
                        // item is downloadable and not a live stream.
                        if (bAutoDownload && state == CacheItem.CacheState.QUEUED)
                        {
                            if (item.isDownloadable() && !item.type.isLive())
                                activity.audioCacheService.startDownload(item.url);
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                (!isPlayingPlaylist || !isCurrentItem))
                        {
                            // playback state of an item that is no longer playing
                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                            result = true;
                        }
                    }

                    // The current track's status follows the service: STREAMING or PLAYING while
                    // playing, PAUSED when paused. In any other state, continue skips marking a
                    // change.
                    if (isPlayingPlaylist && isCurrentItem)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                            else
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                        }
                        else
                        {
                            continue;
                        }

                        result = true;
                    }
                }
            }
            else
            {
                // With no audio service only the download flags are synchronized; each change ends
                // that item's pass with continue.
                final int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    final String key = item.url;

                    if (activity.audioCacheService.isLoaded(key))
                    {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                        // synchronize canonical 'cached' property with file existence
                        if (cacheItem.downloaded)
                        {
                            boolean exists = false;
                            if (bCacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null &&
                                    cacheItem.filePath.length() > 0)
                            {
                                final File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
                                exists = file.exists();
                            }

                            if (!exists)
                            {
                                activity.audioCacheService.setDownloaded(key, false);
                                result = true;
                                continue;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean exists = false;
                            if (bCacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null &&
                                    cacheItem.filePath.length() > 0)
                            {
                                final File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
                                exists = file.exists();
                            }

                            if (exists)
                                activity.audioCacheService.setDownloaded(key, true);
                            else
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                            result = true;
                            continue;
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * The list the adapter shows. Playlist manager broadcasts can replace it, and
     * onServiceConnected can swap in the service's own instance of the same list.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding is set when bindService is
     * called, so onStart does not bind twice while a connection is pending; onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Refreshed from PodcastPreferences in each onStart; the intents here send the literal player
     * type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheController cacheController;
    /**
     * Mirrors the track title text, so the title survives a missing view and is saved and restored
     * with the instance state.
     */
    private String statusText;

    /**
     * The blinker runnable flips this on every run, alternating the time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity; used to post dialog changes out of
     * onPrepareDialog and the info loader callbacks.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Scroll offset of the track info dialog's scroll view, saved with the instance state and
     * applied by a posted scrollTo when the dialog is prepared again.
     */
    int infoScrollY;
    /**
     * From the "AutoPlayTrack" intent extra; -1 means none. It is consumed once, by
     * onServiceConnected or refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification; it asks for track 0 to be
     * played once the service and playlist are both ready.
     */
    private boolean autoPlayPending;
    /**
     * The track whose details are loading; onPrepareDialog reads it to start the loader, and it is
     * parcelled into the saved state so a recreated activity can ask again.
     */
    AudioItem pendingItem;
    /**
     * A null value means loading finished or was cancelled, and the loader listeners drop late
     * results when they see it.
     */
    TrackInfoTask loadTask;
    /**
     * Holds what the metadata loader's onError reported, so isNewHtml can skip asking the same
     * live stream again. It is volatile, so a write is seen by whichever thread reads it next.
     */
    volatile String lastBadHtml;

    /**
     * showingTrackInfo and the fields below feed the info dialog in onPrepareDialog; showTrackInfo
     * fills them, and they are kept across recreation through the saved state.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // cache update task variables
    private Radio250259.SyncCacheTask syncTask;

    /**
     * True when the playlist comes from the manager service (loaded or expanded) rather than being
     * built in onCreate; it decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // receivers

    private SetRingtoneReceiver ringtoneReceiver;

    // actions

    private static final int RINGTONE_GROUP = 1;
    /**
     * onTrackMenuCreate adds items with these group ids and uses the row position as the item id,
     * so onContextItemSelected recovers the action from the group and the track from the id.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CACHE_DOWNLOAD = 12;
    private static final int CACHE_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_PLAY_TRACK = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_RESET = 18;
    private static final int CACHE_DELETE = 19;
    /**
     * Request codes for the storage permission and for permRequestCode; they share numbers with
     * some group ids but are a separate id space.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Dialog ids for showDialog and onCreateDialog.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int LOADING_TRACK_INFO_DIALOG = 3;
    private View trackInfoView;
    /**
     * The permission flow in progress: permRequestCode is the ringtone, notification or alarm
     * request and permRequestTarget is the playlist position; -1 in both means none.
     */
    private int permRequestCode = -1;
    private int permRequestTarget = -1;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio250259_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // After the base class handles the delayed ad load, the ad is shown again in
        // contentAdLayout.
        AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // <style>
    private int toolbarColor;
    /**
     * Holds -1 until onCreate fills it from AppStrings.getDefaultTitleId. It is later passed to
     * AppStrings.getAppTitle for the share fallback text.
     */
    int defaultTitleId = -1;
    private int tintColor = -536870913;
    private int tintColorDark = -536870913;
    // </style>

    private Toast toast = null;

    /**
     * needRefresh keeps the refresh item in the options menu. refreshProgressShown records a
     * request for refresh progress made before that menu item existed.
     */
    private boolean needRefresh;
    private boolean refreshProgressShown;

    // swatches
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means the swatch supplied no background color, so the controls keep their own
        // background; applyTheme still runs with whatever text color arrived.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyTheme(textColor);
    }

    /**
     * Set by onCreateOptionsMenu only when needRefresh holds, otherwise null, which
     * showRefreshAction reads as "menu not ready yet".
     */
    private MenuItem refreshMenuItem;
    private boolean shareVisible = false;

    /**
     * Display rotation read in onCreate; it stays -1 if the window manager returns no display.
     */
    private int lastRotation = -1;

    /**
     * Each flag gates one context-menu entry and the matching branch in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // progress ticker
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            // The ticker stops when the service reference is gone.
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                // A position of -1 means none is known, and the label shows 0:00.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Reposts itself one second later only while the service is playing, so pausing or
                // stopping ends the loop after the next run.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressTicker, 1000);
            }
            else
            {
                // Without a seek bar the ticker uses the time label's message queue and updates
                // only the text.
                isLiveStream();
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                    setTimeText(TimeFormatter.format(currentPosition));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressTicker, 1000);
            }
        }
    };

    // <service>

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries the service through serviceRef; the null checks below cover a
            // reference that has already been cleared.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            isLiveStream();
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.stop();
                }
            }

            // When the service already holds a non-empty copy of this list, that instance is
            // adopted, so the activity and the service share one current index and state. A
            // service with no list or an empty list is given this activity's list instead.
            if (playlist != null && audioService != null)
            {
                final Playlist p = audioService.getPlaylist();

                if (p != null && p.size() != 0)
                {
                    // adopt the service's copy of this playlist
                    if (playlist.isSameList(p))
                    {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(needsCacheSync());
                        needsCacheSync();
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                else
                {
                    // no playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(needsCacheSync());
                }

                needsCacheSync();

                // autoplay
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // As in refreshAdapter, a list that is playing is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist())))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Once connected, the cache service is switched to the shared file and then given this
            // activity's own cache file through mergeAndDelete, in that order.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio250259_cache.dat");
            needsCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The controller is dropped with the connection, so nothing keeps driving a cache
            // service that has gone away.
            cacheController = null;
            needsCacheSync();
        }
    };

    // </service>

    private void setTrackTitle(String txt)
    {
        // The text is stored before the view lookup, so it is kept for the saved state even when
        // the title view is not in the layout yet.
        statusText = txt;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(txt);
    }

    private void setTimeText(final String text)
    {
        // The label is looked up on demand because it may not exist yet when a broadcast or ticker
        // arrives first.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    // <listeners>

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        final int id = view.getId();

        // Play hands this activity's list to the service and starts its play action with the
        // list's current index (0 when there is no list) and player type 3; startService delivers
        // the intent to the service that is already running.
        if (id == R.id.play)
        {
            // start playing current item in playlist
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TRACK_INDEX", index);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this list, previous is its job. Otherwise only the local
            // index moves back and the rows redraw, and a missing list produces a toast.
            if (isPlayingPlaylist())
            {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // MANUAL marks a user skip, which Playlist.advance may treat differently from an
                // automatic advance.
                playlist.advance(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Only SEQUENTIAL turns shuffle on; any other stored mode switches to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the stored
            // preference (OFF when none is stored); a stored name that is not a RepeatMode
            // constant makes valueOf throw.
            final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // </listeners>

    // <recycler view item event handlers>

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackMenuCreate(ContextMenu menu, int position)
    {
        // An invalid index adds nothing. A null item at a valid index gets a generic header and no
        // track-info entry, but the permission-gated entries are still added.
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; hasTelephony counts a missing
            // TelephonyManager as having one.
            if (ringtoneAllowed && hasTelephony())
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        // Items with id -1 were not added with a playlist position by this activity, so they go to
        // the base class.
        if (position == -1)
            return super.onContextItemSelected(item);

        final int itemGroupId = item.getGroupId();
        switch (itemGroupId)
        {
            case TRACK_INFO_GROUP:
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null)
                    {
                        playlistItem.type.isLive();
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the loading dialog reads it to decide which loader to start.
                        pendingItem = playlistItem;
                        showDialog(LOADING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            case RINGTONE_GROUP:
                if (ringtoneAllowed)
                {
                    // Writing system sound settings comes first, then the storage permission. For
                    // example, on API 23+ without write-settings: requestWriteSettings stores (1,
                    // position), the settings screen returns with code 50, onActivityResult calls
                    // requestStoragePermission(1, position), and a grant leads to
                    // startSetRingtone(position, TYPE_RINGTONE).
                    if (canWriteSettings())
                    {
                        requestStoragePermission(RINGTONE_REQUEST_CODE, position);
                    }
                    else
                    {
                        requestWriteSettings(RINGTONE_REQUEST_CODE, position);
                    }
                }
                return true;
            case NOTIFICATION_GROUP:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(NOTIFICATION_REQUEST_CODE, position);
                    }
                    else
                    {
                        requestWriteSettings(NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                return true;
            case ALARM_GROUP:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(ALARM_REQUEST_CODE, position);
                    }
                    else
                    {
                        requestWriteSettings(ALARM_REQUEST_CODE, position);
                    }
                }
                return true;
            case SHARE_GROUP:
                if (shareAllowed)
                {
                    if (this.playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            // describeItem formats the text through the listening_to string; if
                            // that still comes back empty, the app title is used in its place.
                            String listeningTo = describeItem(selectedItem);
                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to, AppStrings.getAppTitle(this, defaultTitleId));
                            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            startActivity(sendIntent);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case CACHE_DOWNLOAD_AND_PLAY:
                if (this.playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        // Each PendingIntent gets a fresh IdGenerator request code, so two pending
                        // intents built for different tracks do not resolve to the same
                        // PendingIntent and overwrite each other's extras.
                        final int downloadId = IdGenerator.next();
                        final Playlist callerPlaylist = this.playlist;
                        final String callerTitle = audioItem.title;
                        // The play intent is prepared now but fired by the cache service after the
                        // download; it names the track index, player type, playlist id, the
                        // manager's action prefix and, when present, the title.
                        final Intent playTrackIntent = new Intent("com.E.L.I.lab.dev3939.andapps079.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TRACK_INDEX", position);
                        playTrackIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 3);
                        if (callerPlaylist != null)
                            playTrackIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYLIST_ID", callerPlaylist.id);
                        playTrackIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYLIST_MANAGER_PREFIX", Radio250259_PlaylistManager.getActionPrefix());

                        if (callerTitle != null && !callerTitle.isEmpty())
                            playTrackIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TITLE", callerTitle);

                        {
                            // A nested PendingIntent for reloading this activity's playlist file
                            // travels with the play intent, so the list can be loaded again before
                            // the track starts.
                            final Intent loadPlaylistIntent = Radio250259_PlaylistManager.createLoadIntent(this, "Radio250259_playlist.json");
                            final PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            playTrackIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);
                        }

                        final PendingIntent intent = PendingIntent.getService(this, downloadId, playTrackIntent, 0);
                        if (intent != null)
                        {
                            // A bound cache service receives the play intent directly; otherwise a
                            // DOWNLOAD start intent carries the URL, AUTOPLAY=true and the same
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url, false, true, intent);
                            }
                            else
                            {
                                final Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();

                    }
                }
                return true;
            case CACHE_DOWNLOAD:
                if (this.playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    // Plain download skips live streams and non-downloadable items; without a
                    // bound cache service it sends a DOWNLOAD intent with AUTOPLAY=false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                            audioCacheService.startDownload(audioItem.url);
                        else
                        {
                            final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case CACHE_CANCEL_DOWNLOAD:
                // Cancel needs a bound cache service; without one the action does nothing.
                if (this.playlist != null && audioCacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            case ACTION_PLAY:
            case ACTION_PLAY_TRACK:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case ACTION_PAUSE:
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service holds this list and the chosen row
                    // is its current index; auto-play is switched off first so the service does
                    // not move on to another track.
                    boolean shouldPause = playlist.isSameList(audioService.getPlaylist());
                    if (shouldPause)
                        shouldPause = playlist.isCurrentIndex(position);
                    if (shouldPause)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case ACTION_STOP:
                if (audioService != null && playlist != null)
                {
                    boolean shouldStop = playlist.isSameList(audioService.getPlaylist());
                    if (shouldStop)
                        shouldStop = playlist.isCurrentIndex(position);
                    if (shouldStop)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case ACTION_RESET:
                if (audioService != null && playlist != null)
                {
                    // Reset rewinds the service only if this row is its current track; in every
                    // case where a cache service is bound, the saved progress for the row's URL is
                    // set to 0. The list redraws only when something changed.
                    boolean shouldReset = playlist.isSameList(audioService.getPlaylist());
                    if (shouldReset)
                        shouldReset = playlist.isCurrentIndex(position);
                    if (shouldReset)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.urlAt(position), 0);

                        shouldReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.urlAt(position), 0);
                        shouldReset = true;
                    }

                    if (shouldReset)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case CACHE_DELETE:
                if (this.playlist != null)
                {
                    final AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // A bound cache service deletes the cached copy directly; otherwise a
                            // DELETE start intent with the URL is sent.
                            audioCacheService.deleteCached(audioItem.url);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    // </recycler view item event handlers>

    // <blinker handler>

    private BlinkHandler blinker = new BlinkHandler(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView == null)
                return;

            if (blinkOn)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkOn = !blinkOn;
        }
    });

    // </blinker handler>

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // receivers
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250259_activity_title);

        // enable live playback controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(LIVE_CONTROLS_RESOURCE_ID);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are cached here, and updateControls looks them up again if the references
        // are null.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // recycler view

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The default title id is fetched once; the -1 check keeps an id that is already set.
        if (defaultTitleId == -1)
            defaultTitleId = AppStrings.getDefaultTitleId(this);

        boolean savedTrackInfo = false;

        // saved instance state
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
            lastBadHtml = savedInstanceState.getString(LastBad7HtmlKey);
            pendingItem = savedInstanceState.getParcelable(GettingTrackInfoKey);
            if (pendingItem != null)
                savedTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            infoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);

            statusText = savedInstanceState.getString(StatusTextKey);
            if (statusText != null)
                setTrackTitle(statusText);

            refreshProgressShown = savedInstanceState.getBoolean(StartProgressWhenActionReadyKey);
            needRefresh = savedInstanceState.getBoolean(NeedRefreshActionItemKey);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
        }


        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is wanted only on a first launch that did not come from the playback
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // initialize playlist
        boolean isLoadingPlaylist = Radio250259_PlaylistManager.isLoadingOrExpanding(this);
        // If the manager is already loading or expanding, no second request is started; its
        // broadcasts will deliver the list.
        if (!isLoadingPlaylist)
        {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio250259_track_types,
                    R.array.Radio250259_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                long maxAge = 0;
                // A one-day max age (86400000 ms = 24 × 60 × 60 × 1000) applies unless a track
                // info dialog was showing or loading, in which case loadPlaylist gets 0.
                if (!showingTrackInfo && !savedTrackInfo)
                    maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that needs no expansion is built here from the resource arrays and
                // shown at once, with repeat OFF and the stored shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio250259/radio_playlist_891700_57219_250259";
                expander = expander.fromResources(this, R.array.Radio250259_track_files,
                        R.array.Radio250259_track_titles, R.array.Radio250259_track_descriptions,
                        R.array.Radio250259_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // check for restored state
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes whether expansion is needed; a restored state
                // keeps the saved flags.
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio250259_track_types,
                            R.array.Radio250259_track_files);
                needRefresh = playlistExpandable;
            }

            // Progress is requested now and, if the menu does not exist yet, applied later through
            // refreshProgressShown.
            if (Radio250259_PlaylistManager.isExpanding(this))
            {
                // set refresh progress to play when action ready
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyTheme to take the tint from the toolbar theme instead of a swatch.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case SHOW_TRACK_INFO_DIALOG:
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear the flag, so a later onSaveInstanceState does
                        // not restore a dialog the user closed.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            }
            case LOADING_TRACK_INFO_DIALOG:
            {
                final ProgressDialog dialog = new ProgressDialog(Radio250259.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface di)
                    {
                        // Cancelling the loading dialog cancels the task and removes the dialog,
                        // so it is created anew the next time track info is requested.
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == SHOW_TRACK_INFO_DIALOG)
        {
            // Each section below (artist, album, year, stream details, description) shows its
            // heading, divider line and text only when its value is non-empty; a missing title
            // shows the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView txt = null;

                txt = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (txt != null)
                    txt.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (txt != null)
                    {
                        txt.setText(trackInfoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (txt != null)
                        txt.setVisibility(View.GONE);
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                txt = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (txt != null)
                    {
                        txt.setText(trackInfoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (txt != null)
                        txt.setVisibility(View.GONE);
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                txt = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (txt != null)
                    {
                        txt.setText(trackInfoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (txt != null)
                        txt.setVisibility(View.GONE);
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (txt != null)
                    {
                        txt.setText(trackInfoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (txt != null)
                        txt.setVisibility(View.GONE);
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                txt = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (txt != null)
                    {
                        txt.setText(trackInfoDescription);
                        txt.setVisibility(View.VISIBLE);

                        // scroll to start position on start
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has been laid out
                            // and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (txt != null)
                        txt.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == LOADING_TRACK_INFO_DIALOG)
        {
            // get track info
            final AudioItem item = pendingItem;
            // With nothing pending, for example after a recreation that had no info request, the
            // loading dialog is removed by a post that runs after onPrepareDialog returns.
            if (item == null)
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    });
                }
                return;
            }

            if (item.type.isLive())
            {
                String url = item.url;
                // A live stream whose last metadata request failed is not queried again; empty
                // info is shown at once.
                if (!isNewHtml(url))
                {
                    // just show empty info
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // show waiting dialog
                pendingItem = item;

                final MetadataLoadTask.LoaderListener listener = new MetadataLoadTask.LoaderListener()
                {
                    public void onPreExecute()
                    {
                    }

                    public void onError(String data, int code)
                    {
                        // No status: the stream is remembered and shown without one.
                        lastBadHtml = data;
                        onLoaded(StreamInfo.empty());
                    }

                    public void onLoaded(StreamInfo info)
                    {
                        // A null loadTask means the dialog was cancelled, so the late result is
                        // dropped.
                        if (loadTask == null)
                            return;

                        // dismiss dialog and show results
                        showTrackInfo(item, info);

                    }

                    public void onCancel()
                    {
                        loadTask = null;
                        pendingItem = null;
                    }
                };

                MetadataLoadTask task = new MetadataLoadTask(listener);
                loadTask = task;
                task.execute(url);
                return;
            }

            // show waiting dialog
            pendingItem = item;

            // Files and assets go through TrackInfoListener; onTrackInfo passes null to
            // showTrackInfo, so the dialog shows the title and description without stream details.
            final TrackInfoListener listener = new TrackInfoListener()
            {
                public void onPreExecute()
                {
                }

                public void onProgressUpdate(int position)
                {
                }

                public void onTrackInfo(TrackInfo info)
                {
                    if (loadTask == null)
                        return;

                    // dismiss dialog and show results
                    showTrackInfo(item, null);
                }

                public void onCancel()
                {
                    loadTask = null;
                    pendingItem = null;
                }
            };

            if (item.isAsset())
            {
                AssetInfoTask task = new AssetInfoTask(listener);
                loadTask = task;
                String path = null;
                try
                {
                    String url = item.url;
                    // The asset path is prefixed with the playlist folder when one is set, for
                    // example folder "sounds" and url "a.mp3" open "sounds/a.mp3"; playlist is
                    // assumed non-null here.
                    String asset = playlist.folder;
                    if (asset != null && !"".equals(asset))
                        path = asset + "/" + url;
                    else
                        path = url;
                    AssetFileDescriptor fd = getAssets().openFd(path);
                    task.execute(fd);
                }
                catch (IOException e)
                {
                    // no such asset?
                    e.printStackTrace();
                    // A missing asset clears the request and removes the loading dialog through a
                    // post, as in the empty case above.
                    loadTask = null;
                    pendingItem = null;
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(LOADING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
            }
            else
            {
                // start stream info download task, don't block activity
                String url = item.url;
                // Remote files are inspected by a background StreamInfoTask so the UI thread is
                // not blocked.
                StreamInfoTask task = new StreamInfoTask(listener);
                loadTask = task;
                task.execute(url);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is removed unless shareVisible is set.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh holds; a refresh progress request made
        // before the menu existed is applied now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String listeningTo = "";
                // Share text prefers the service's now-playing text plus the URL of a remote
                // track; for example, now-playing "Song" and URL "u" give the formatted
                // listening_to text followed by " u". Otherwise the playlist's current item is
                // described, and the app title is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, nowPlaying);

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote())
                    {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += trackItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppStrings.getAppTitle(this, defaultTitleId));

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                return true;
            }

            case R.id.shuffle_mode_on:
            {
                // After the shuffle mode is set, the shuffle cases break, so the base class also
                // sees the selection.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_single:
            {
                // Without a playlist the repeat choices fall through to the base class unhandled.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so refreshAdapter can
                // restore it when the expanded list arrives.
                saveListPosition();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // start/bind service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps079.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // receivers
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps079.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Has effect only if the service reference survived from an earlier start; otherwise
        // onServiceConnected refreshes the UI.
        refreshPlaybackUi();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // List scroll position and the playback state the UI shows are stored on every pause, for
        // refreshAdapter to restore.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // serialize track info task
        if (pendingItem != null)
            savedState.putParcelable(GettingTrackInfoKey, pendingItem);
        savedState.putString(LastBad7HtmlKey, lastBadHtml);
        savedState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
        // The scroll offset is read from the live dialog view so the saved value matches what the
        // user sees.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                savedState.putInt(TrackInfoScrollYKey, infoScrollY);
            }
        }

        savedState.putString(TrackInfoTitleKey, trackInfoTitle);
        savedState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        savedState.putString(TrackInfoArtistKey, trackInfoArtist);
        savedState.putString(TrackInfoYearKey, trackInfoYear);
        savedState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        savedState.putString(TrackInfoDescriptionKey, trackInfoDescription);

        savedState.putBoolean(StartProgressWhenActionReadyKey, refreshProgressShown);
        savedState.putBoolean(NeedRefreshActionItemKey, needRefresh);
        savedState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);
        savedState.putString(StatusTextKey, statusText);
    }

    @Override
    protected void setContentView()
    {
        setContentView(ACTIVITY_RESOURCE_ID);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only a manager-built playlist is refreshed on restart: an EXPANDED status leads to a new
        // expansion, SAVED leads to a load with a one-day max age, and other statuses do nothing.
        if (playlistExpandable)
        {
            // refresh ad
            AdHelper.resume();

            // check playlist manager status
            final PlaylistStatus status = Radio250259_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // needs refresh, proceed directly to expansion
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // if older than 24 hours, reload playlist
                final long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The manager-built list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio250259_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding whenever a bind is pending or done pairs each bindService from onStart or
        // playTrack with one unbindService.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These references are cleared so later updates look the views up again; refreshPlaybackUi
        // rewrites the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Progress is hidden on stop; if the manager is still expanding, onCreate shows it again
        // on the next creation.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // A running info task is cancelled so its listener does not post into a destroyed
        // activity.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            // 50 is the request code used when opening the write-settings screen. If the right is
            // now granted, the stored ringtone request continues with the storage permission;
            // otherwise the pending request is dropped.
            case 50: // permission to save/write settings
                if (canWriteSettings())
                {
                    if (permRequestCode != -1 && permRequestTarget != -1)
                    {
                        requestStoragePermission(permRequestCode, permRequestTarget);
                    }
                }
                else
                {
                    permRequestCode = -1;
                    permRequestTarget = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // A grant starts the sound change for the stored playlist position. Pending state is
        // cleared afterwards in every case, including codes passed to the base class.
        switch (requestCode)
        {
            case RINGTONE_REQUEST_CODE: // file storage permission granted - set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(permRequestTarget, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST_CODE: // file storage permission granted - set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(permRequestTarget, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST_CODE: // file storage permission granted - set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(permRequestTarget, RingtoneManager.TYPE_ALARM);
                break;
            default: // pass unhandled request up the chain
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permRequestCode = -1;
        permRequestTarget = -1;
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the max age is passed
        // through unchanged.
        final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.action.LOAD", null, this,
                Radio250259_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME", "Radio250259_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.action.SAVE", null, this,
                Radio250259_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME", "Radio250259_playlist.json");
        // The list reaches the manager through setCurrentPlaylist rather than the intent, so it is
        // set before startService.
        Radio250259_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshAdapter()
    {
        if (recycler == null)
            return;

        // The adapter is created once with this activity as both listeners; later calls only swap
        // in the current playlist.
        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    LIST_ROW_RESOURCE_ID));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore list view position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The scroll position saved by saveListPosition is restored; 0 is used when none is
            // saved.
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // autoplay
        if (playlist == null || audioService == null)
            return;

        // Auto-play needs both the list and the service. An explicit track plays only if the
        // service is stopped or paused on another list, so a list that is playing is not
        // interrupted; the track request is cleared either way.
        if (autoPlayTrack >= 0)
        {
            boolean isPlayingThisList = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isPlayingThisList))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if (autoPlayPending)
        {
            boolean isPlayingThisList = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() ||
               (audioService.isPaused() && !isPlayingThisList))
                playTrack(0);
        }
        else
            return;

        autoPlayPending = false;
    }

    // align the given playlist with the one currently held by the audio service and hand it over
    private void syncServicePlaylist(final Playlist list)
    {
        if (audioService == null || list == null)
            return;

        final Playlist current = audioService.getPlaylist();
        if (current != null)
        {
            // The comparison uses the playlist field, while the same-list check below uses the
            // parameter; every call here passes the field itself.
            if (!current.matches(playlist))
            {
                // If the service holds a different list, nothing is handed over and the service
                // keeps playing its own.
                if (!current.isSameList(list))
                    return;

                // try to figure out the correct track number

                // original track number
                int trackIndex = current.getCurrentIndex();
                // When the service's own index no longer points at the track it is playing, the
                // track is looked up in the new list, first as an item and then by URL; an index
                // of -1 leaves the new list's index unchanged. Example: service index -1 while
                // playing X, and X sits at 5 in the new list, so the new list's index becomes 5.
                if (trackIndex == -1 || !AudioItem.isSameTrack(current.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    // try to find it in the new playlist
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        trackIndex = list.indexOf(item);
                        if (trackIndex == -1)
                        {
                            // second choice - path
                            trackIndex = list.indexOfUrl(item.url);
                        }
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }

                if (list.isValidIndex(trackIndex))
                    list.setCurrentIndex(trackIndex);
            }

            // The new list takes over the service's playback state, so rows show playing or paused
            // correctly after a reload.
            list.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(list);
        audioService.playerType = 3;
    }

    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio250259_PlaylistManager.class);
        // The manager's current playlist starts as a list built from an expander with only the
        // path and modes; the track data arrives through the resource array ids below.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio250259/radio_playlist_891700_57219_250259";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio250259_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250259_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250259_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250259_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250259_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME", "Radio250259_playlist.json");
        // SAVE_AFTER_EXPANDING lets the PLAYLIST_EXPANDED branch of the receiver skip its own
        // save.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    private SharedPreferences getPrefs()
    {
        // Named preferences that hold REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity-private preferences used for the list position.
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps079.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The repeat mode is applied to the service, the local list and the preference; commit writes
     * synchronously. A null message, as passed from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message)
    {
        // set service state
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // set local state
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shuffle is set on the local list, directly on the service's list object, and in the
     * preference, so both lists and later launches agree.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, final String message)
    {
        // set local state
        if (playlist != null)
            playlist.shuffleMode = mode;

        // set state
        Playlist master = null;
        if (audioService != null)
            master = audioService.getPlaylist();

        if (master != null)
            master.shuffleMode = mode;

        // set preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The stored preference wins; without one the local list's mode, then the service's, then
     * SEQUENTIAL is used. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        final String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        // NO_POSITION, when no row is fully visible, is stored as 0.
        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listPosition == RecyclerView.NO_POSITION)
            listPosition = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listPosition);
                // state the UI thinks we're in
                if (playlist != null)
                {
                    // The playback state and current index the UI believes in are stored with the
                    // scroll position.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void playTrack(int position)
    {
        // The index is set before the adapter lookup, so it changes even when the adapter returns
        // no item and nothing is played.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Only TRACK_INDEX is sent with this play intent; the service already received the
            // list through setPlaylist just above.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TRACK_INDEX", position);
            startService(intent);

            // look up the track title view again on the next update
            trackTitleView = null;

            // If the service is not bound, the play intent also binds it, and onServiceConnected
            // will refresh the UI.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        if (audioService == null || playlist == null)
            return false;

        final Playlist master = audioService.getPlaylist();
        // True only when the service holds the same list as this activity, as decided by
        // isSameList.
        return playlist.isSameList(master);
    }

    private void updateControls(boolean isPlaying)
    {
        // The playing look applies only when this list is the service's, so another list playing
        // shows the play button here; the stop button is left as it is.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void refreshPlaybackUi()
    {
        if (audioService == null || !isPlayingPlaylist())
            return;

        if (audioService.hasCurrentTrack())
        {
            // The title is rewritten only when the view reference was cleared (by onStop or
            // playTrack), so a title set by broadcasts is not overwritten.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying() && currentTimeView != null)
                currentTimeView.postDelayed(progressTicker, 1000);
        }
        else
        {
            setTimeText("0:00");
        }

        updateControls(audioService.isPlaying());
    }

    private void applyTheme(int swatchTextColor)
    {
        // -1 takes the tint from the toolbar theme's primary color; if that theme cannot be
        // resolved, the previous tint stays.
        if (swatchTextColor == -1)
        {
            int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                swatchTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                tintColor = swatchTextColor;
            }
        }
        else
        {
            tintColor = swatchTextColor;
        }

        tintColorDark = tintColor;
        int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            tintColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), tintColor);
        }

        // The play, pause and stop icons and the title and time text all take the same tint.
        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(tintColor);

        final TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(tintColor);

        final ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    private void requestStoragePermission(int requestCode, int targetCode)
    {
        // The request and target are stored first, because the rationale dialog and
        // onRequestPermissionsResult need them after this method returns.
        permRequestCode = requestCode;
        permRequestTarget = targetCode;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, a dialog explains the request first; OK asks for
            // the permission, while negative or cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio250259.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permRequestCode = -1;
                                permRequestTarget = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        permRequestCode = -1;
                        permRequestTarget = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request),
                        positiveListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest
                        .permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // With the permission already granted, the sound change starts at once and the pending
            // request is cleared.
            switch (requestCode)
            {
                case RINGTONE_REQUEST_CODE: // file storage permission granted - set ringtone
                    startSetRingtone(targetCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE: // file storage permission granted - set notification sound
                    startSetRingtone(targetCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE: // file storage permission granted - set alarm sound
                    startSetRingtone(targetCode, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permRequestCode = -1;
            permRequestTarget = -1;
        }
    }

    private void requestWriteSettings(int requestCode, int targetCode)
    {
        permRequestCode = requestCode;
        permRequestTarget = targetCode;

        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package; its result
                        // returns to onActivityResult with code 50.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permRequestCode = -1;
                        permRequestTarget = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialogInterface)
            {
                permRequestCode = -1;
                permRequestTarget = -1;
            }
        };

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                positiveListener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        // API 23 (Android 6.0) and later need the user to grant write-settings; earlier versions
        // need no grant, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
        // counts as none.
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    // format display string for item
    private String describeItem(AudioItem item)
    {
        // Format: title, then artist, album and year in parentheses, then the URL for remote
        // items. For example title "Song", artist "A", year "1999", no album, remote URL "u" gives
        // "Song (A, 1999) u". A missing title uses the URL alone, and a null item gives "". The
        // result is wrapped in listening_to.
        String title = "";
        if (item != null)
        {
            title = item.title;
            if (title == null || title.length() <= 0)
                title = item.url != null ? item.url : "";
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                                title += ", " + year;
                        }
                        else if (hasYear)
                            title += year;
                    }
                    title += ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.url;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    private void startSetRingtone(int position, int type)
    {
        // External storage must be mounted, since SetRingtoneService is given the item to set as a
        // sound.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);

            if (item != null)
            {
                // Live streams cannot become a sound, and a ringtone needs telephony; each refusal
                // is a toast naming the sound type.
                if (item.type.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private String getTypeLabel(int type)
    {
        String title;

        // Callers here pass only the three RingtoneManager types; any other value throws.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                title = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                title = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                title = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return title;
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // The request is cleared at once, so a dialog cancel after this point does not cancel
        // anything; the dialog work is posted to the UI thread.
        loadTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(LOADING_TRACK_INFO_DIALOG);

                    String streamDetails;
                    // StreamInfo.empty() is compared by reference. With details, the stream title
                    // follows the track title after two line separators, and a non-zero status
                    // shows as online, followed by listener counts and bitrate.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        String desc = info.getStreamTitle();
                        if (desc.length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + desc;
                        else
                            trackInfoTitle = item.title;

                        // display attributes
                        streamDetails = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        streamDetails = "";
                    }

                    trackInfoShoutcast = streamDetails;
                    // Artist, album and year are blank for these results, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;

                    // show info
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);

                    isNewHtml(item.url);
                }
            });
        }
    }

    private boolean isNewHtml(final String html)
    {
        // A null URL never counts as new; any other URL counts as new unless it equals the stored
        // lastBadHtml, so with nothing stored, "x" gives true.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showToast(final String message)
    {
        if (message == null || message.length() <= 0)
            return;

        // One Toast is reused, so a new message replaces the text of the one on screen instead of
        // queueing another.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private void showRefreshAction()
    {
        // Without a menu item yet, the request is remembered in refreshProgressShown and
        // onCreateOptionsMenu calls this again once the item exists.
        refreshProgressShown = refreshMenuItem == null;

        // apply progress action view to refresh menu item
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
        }
    }

    private void hideRefreshAction()
    {
        // The progress view is removed and any deferred request dropped, so a later menu creation
        // does not show stale progress.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshProgressShown = false;
    }
}
