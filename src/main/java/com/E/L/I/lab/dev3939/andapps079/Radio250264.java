/*
 * Runs a radio playlist screen: it lists stations and tracks in a RecyclerView, drives playback
 * through a bound AudioService, and uses Radio250264_PlaylistManager to load, expand and save the
 * playlist. onCreate either builds the playlist from resource arrays straight away or asks the
 * manager service for it and waits for a local broadcast. onStart binds the audio service and
 * registers three local broadcast receivers, which onStop undoes. The `playlist`, `audioService`
 * and the auto-play fields are shared by onServiceConnected and updateList, and whichever of the
 * two runs once both the list and the service exist starts the pending playback. Track info goes
 * from the context menu through progress dialog 3 and a background loader to onTrackInfoLoaded and
 * info dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps079;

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

public class Radio250264 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper is shared by every instance of this activity; here it only answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background colour last applied to the music controls by onToolbarSwatchReady; -1 from the
     * toolbar means no swatch, and the field is then left unchanged.
     */
    private int swatchColor;
    /**
     * Text last shown in the track title view; setTrackTitle keeps it in step, it is saved as
     * "StatusText", and the receivers compare it with the "no track" string before blanking the
     * title.
     */
    private String statusText;
    // Context
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so a null value means the
     * activity is not currently listening for player broadcasts.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. The download, cancel, progress and delete menu actions
     * use it directly when present and fall back to service intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Lifetime matches audioReceiver: created and registered in onStart, unregistered and nulled
     * in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's load, expand, save and error broadcasts; registered in
     * onStart and removed in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken in onCreate before onStart uses it, because every receiver registration and
     * unregistration goes through this instance.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels it and clears the reference, so a running sync cannot redraw the list after
     * the activity has stopped.
     */
    private PlaylistCacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, kept after onCreateDialog so onPrepareDialog can fill its fields
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    // Track info
    int trackInfoScrollY;
    /**
     * Track title, album, artist, year, stream details and description shown in dialog 2. They are
     * saved under the "TrackInfo*" keys and restored in onCreate, so the dialog shows the same
     * text after recreation. An empty value hides the matching section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being loaded; non-null means a load is in flight. It is saved as
     * "GettingTrackInfo", so after recreation onPrepareDialog for dialog 3 starts the load again
     * for the same item.
     */
    AudioItem pendingItem;
    /**
     * Loader that fills the track info. Cancelling the progress dialog or destroying the activity
     * cancels it through this reference.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared by isDifferentFromLastHtml. A live item whose URL equals it skips the metadata
     * request and gets StreamInfo.empty(). The value survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service rather than straight from resources.
     * It decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean expandable;
    /**
     * Set only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or updateList first sees both a playlist and the service consumes it and
     * clears it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    // View Widgets
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested while refreshItem did not exist yet;
     * onCreateOptionsMenu applies it once the menu item has been found.
     */
    private boolean progressPending;
    /**
     * The refresh action stays in the options menu only while this is true, meaning the list can
     * be re-expanded.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible; onPrepareDialog fills the dialog only in that
     * case. The dialog's OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheController cacheController;
    /**
     * Looked up lazily by the Stopped state handler and cleared in onStop; while it is null,
     * position updates only change the time text.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Title resource used to build the "listening to" share text when no track text exists; -1
     * means it has not been resolved yet.
     */
    int defaultTitleId = -1;
    /**
     * Together with permissionItemIndex, holds the sound type (1 ringtone, 2 notification, 3
     * alarm) and the playlist index across a permission or settings round trip. -1 in both means
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    // Toast for notifications
    private Toast toast = null;
    /**
     * Starting values that applyToolbarTheme replaces with theme or swatch colours before the
     * controls are tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    // Booleans
    private boolean serviceBound = false;
    /**
     * Set just before bindService, so a second onStart before the connection arrives does not bind
     * again. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the context menu entries built in onTrackMenuCreate and the
     * matching handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareVisible = false;
    /**
     * Flipped by each blinker tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that creates the activity, which is the main thread, so the runnables it
     * posts can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index passed in the launch intent's "AutoPlayTrack" extra; -1 means none. It takes
     * priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService once bound. On connect it reconciles the activity's playlist with
     * the service's list and starts any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only holds a reference to the service, and get() may return null; the
            // null checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // If the service is already paused on this list, the time blinker is stopped so the
            // display stays steady.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that is the same as ours, the service's
                // instance is adopted so the current index and state match the player. If the
                // service holds nothing, our list is handed to it. A different non-empty list is
                // left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent is played here without checking whether
                // the service is stopped or paused, unlike the matching branch in updateList, and
                // it also clears the general auto-play flag.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // As in updateList, a list that is playing is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it keeps the service reference and passes it
     * the two cache file names in a fixed order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // switchTo receives the shared cache file name before mergeAndDelete receives this
            // activity's own file name; the service decides what each call does with its file.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Radio250264_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheController is dropped together with the bound flag.
            cacheController = null;
        }
    };

    // Toggles the visibility of the time view while blinking
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                // Each tick shows the time view if the flag is set and hides it otherwise, then
                // flips the flag; the tick timing belongs to BlinkHandler.
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service, then re-posts itself after 1000 ms
     * only while the service reports playing, so the loop ends on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service returns -1 when there is no position; the time text then shows
                    // "0:00". For example, position 65000 is formatted by TimeFormatter and passed
                    // to setTimeText.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Path without a seek bar: only the time text is updated, and the next tick is
                // posted on the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share and status text for an item as "Title (album, artist, year)", leaving out
     * missing parts. For example, title "Song", no album, artist "Band" and year "1999" give "Song
     * (Band, 1999)". Remote items also get a space and their URL appended. An item without a title
     * uses its URL alone. The result always goes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                // Remote items carry their URL so that shared text points at the stream itself.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                title = item.url;
                if ((title != null) && (title.length() > 0)) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point for setting a ringtone, notification or alarm sound, with type 1, 2 or 3. It
     * makes sure WRITE_EXTERNAL_STORAGE is granted, asking directly or through a rationale dialog,
     * and applies the sound at once when it already is.
     */
    private void applyRingtoneWithPermission(int type, int itemIndex) {
        this.permissionRequestCode = type;
        this.permissionItemIndex = itemIndex;
        // The type and index are stored first because the grant can arrive later, through the
        // rationale dialog or onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when Android says one is due. OK repeats the
            // request with the stored type as request code; Cancel, any other button or dismissing
            // clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String appTitle = getString(R.string.file_save_permission_request);
                showConfirmDialog(appTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored type is used as the request code, so
                                // onRequestPermissionsResult can map codes 1 to 3 back to the
                                // matching RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio250264.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                // Same request code convention as the rationale path: the sound type doubles as
                // the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Types 1, 2 and 3 set the ringtone, the notification sound and the alarm sound.
            switch (type) {
                // Permission already held, so the sound is applied synchronously and the pending
                // state is cleared. Any type other than 1, 2 or 3 does nothing but still clears
                // it.
                case 1: {
                    applyRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    applyRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    applyRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.show(this, adLayout);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its age limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local
     * broadcast, and the latter makes the receiver expand the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.Radio250264.PlaylistManager.action.LOAD", null, this, Radio250264_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME", "Radio250264_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Member Methods
    void onTrackInfoLoaded(final AudioItem item, final StreamInfo stream) {
        // Called with the finished info, and also directly from onPrepareDialog for a live URL
        // matching lastBadHtml. The task and pending item are cleared first, so a later recreation
        // does not start the load again. The dialog work is posted to the main-thread handler, so
        // callers on any thread are covered.
        this.infoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, and
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the fields only when it is true. The scroll offset starts at 0 for new info.
                    removeDialog(3);
                    applyTrackInfo(item, stream);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, which can be
     * different objects. It stores the enum name under "PLAYLIST_MODE", which getPlaylistMode
     * later turns back into a constant with valueOf, and shows the toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist current;
        if (audioService != null) {
            current = audioService.getPlaylist();
        } else {
            current = null;
        }
        if (current != null) {
            current.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getPlaylistMode or screen start sees
                // the new value.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local list, then stores its name under
     * "REPEAT_MODE". The repeat indicator in onClick and the playlist receiver read that key back
     * with a default of OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Turns loaded stream info into the dialog 2 fields. With real stream info, the title gets two
     * line breaks and the stream title appended when that is non-empty; for example "Jazz FM" with
     * stream title "Live set" gives "Jazz FM", a blank line, then "Live set". The details block is
     * five lines: online or offline (status non-zero means online), current and unique listeners,
     * peak, maximum and bitrate.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo stream) {
        String details;
        // The comparison with StreamInfo.empty() is by reference; it selects the title-only branch
        // for the object onPrepareDialog passes when it skips the request.
        if (stream != null && stream != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackTitle = stream.getStreamTitle().length() > 0 ? item.title + newline + newline + stream.getStreamTitle() : item.title;
            details = new StringBuilder()
                    .append(getString(stream.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            stream.currentListeners, stream.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            stream.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            stream.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            stream.bitrate)).toString();
        } else {
            trackTitle = item.title;
            details = "";
        }
        trackShoutcast = details;
        // Artist, album and year are cleared on this path, so those sections of dialog 2 stay
        // hidden; only title, details and description can show.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the `which` argument; dismissing
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows the pause button only when the service is playing and holds this activity's list, and
     * the play button otherwise, so another screen's playback never shows pause here. Both buttons
     * are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingThisPlaylist());
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Helpers for AudioCacheService

    private boolean isFileCached(String fileName) {
        // Resolves the name through the cache service's file path and checks that the file exists.
        // It returns false when the cache service is not connected or the name is null or empty.
        // The background cache sync task uses it.
        boolean isCached = false;
        AudioCacheService cacheService = this.cacheService;
        if ((cacheService != null) && (fileName != null) && (fileName.length() > 0)) {
            File f = new File(cacheService.getFilePath(fileName));
            isCached = f.exists();
        }
        return isCached;
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. A null URL therefore counts as
     * matching, and onPrepareDialog then shows empty stream info without a request.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Implements PlaylistAdapter.ItemClickListener
    @Override
    public final void onTrackSelected(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before anything
        // plays.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Implements PlaylistAdapter.ContextMenuListener
    @Override
    public final void onTrackMenuCreate(ContextMenu contextMenu, int menuId) {
        // The playlist index is stored as each entry's item id, so onContextItemSelected gets the
        // index back from getItemId, while the group id picks the action: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. Invalid indexes add nothing. The ringtone
        // entry also needs telephony.
        Playlist playlist = this.playlist;
        if ((playlist != null) && playlist.isValidIndex(menuId)) {
            AudioItem item = playlist.getItem(menuId);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, menuId, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, menuId, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, menuId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, menuId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, menuId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250264_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.canReachParent(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.permissionRequestCode != -1) && (this.permissionItemIndex != -1)) {
                    // User has allowed our app to write system settings so apply changes.
                    applyRingtoneWithPermission(this.permissionRequestCode, this.permissionItemIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int clickedId = view.getId();
            if (clickedId == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands the activity's list to the service, then asks for its
                    // current index, or 0 when there is no list, with player type 3.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = 0;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TRACK_INDEX", index);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (clickedId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (clickedId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (clickedId == R.id.prev) {
                // Previous and next go to the service only when it holds this list. Otherwise only
                // the local cursor moves and the rows are redrawn, so the highlight changes
                // without playing. With no list a toast reports it.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String text = this.getString(R.string.error_no_playlist);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String text = this.getString(R.string.error_no_playlist);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.indicator_shuffle) {
                // Every mode other than SEQUENTIAL switches to SEQUENTIAL, so the indicator
                // toggles between two states.
                Playlist.ShuffleMode currentShuffleMode = this.getPlaylistMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String text = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
                } else {
                    String text = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                }
            } else if (clickedId == R.id.indicator_repeat) {
                // The stored repeat mode, OFF when none is stored
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                // Each tap cycles the mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each. valueOf works because setRepeatMode stores only enum
                // names.
                String text;
                switch (currentRepeatMode) {
                    case OFF:
                        text = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                        break;
                    case ONE_TRACK:
                        text = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                        break;
                    case ALL_TRACKS:
                        text = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, text);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            boolean trackEvent = false;
            switch (groupId) {
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose the loader.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: {
                    if (this.ringtoneAllowed) {
                        // Write-settings access is checked first; it is always true below API 23.
                        // The storage permission is then checked inside
                        // applyRingtoneWithPermission. Both requests store the type and index so
                        // the flow can resume.
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                }
                case 4: {
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String statusText = buildNowPlayingText(audioItem);
                                // If the built text is empty, the share text falls back to
                                // "listening to" with the app title.
                                if (statusText.length() == 0) {
                                    statusText = getString(R.string.listening_to, AppStrings.getAppTitle(this, this.defaultTitleId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", statusText);
                            } else {
                                String text = this.getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String text = this.getString(R.string.error_no_playlist);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }
                case 11: {
                    // Download the item and play it when done
                    if (this.playlist != null) {
                        // Group 11 downloads the item and plays it when done. A play PendingIntent
                        // is built carrying the index, player type, playlist id, manager prefix
                        // and title, plus a second PendingIntent for reloading the playlist. Both
                        // use fresh IdGenerator request codes, because PendingIntents that differ
                        // only in extras would otherwise resolve to the same one.
                        AudioItem audioItem = this.playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist targetPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps079.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 3);
                            if (targetPlaylist != null) {
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYLIST_ID", targetPlaylist.id);
                            }
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio250264_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio250264_PlaylistManager.createLoadIntent(this, "Radio250264_playlist.json");
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pending != null) {
                                // The bound cache service takes the URL and completion intent
                                // directly. Otherwise the same request is sent as a DOWNLOAD
                                // command with autoplay set and the PendingIntent attached.
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.url, false, true, pending);
                                } else {
                                    Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                }
                                trackEvent = true;
                                break;
                            }
                            // Reached only when no PendingIntent was obtained; the user sees an
                            // error and the menu event is consumed.
                            String toastText = this.getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                case 12: {
                    // Group 12 downloads without autoplay, using the bound service if present or a
                    // DOWNLOAD command otherwise. Live and non-downloadable items fall through to
                    // the generic return true.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.url);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                }
                case 13: {
                    // Group 13 cancels a download only through the bound cache service; without it
                    // nothing is sent.
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Groups 14 and 15 both just play the chosen index.
                    playTrack(index);
                    trackEvent = true;
                    break;
                }
                case 16: {
                    // Groups 16 and 17 pause or stop only when the service holds this list and the
                    // index is its current track. Auto-play is turned off before the command is
                    // sent.
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean matchesSameItem = ((this.playlist.isSameList(this.audioService.getPlaylist())) && this.playlist.isCurrentIndex(index));
                        if (matchesSameItem) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 17: {
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean matchesSameItem = ((this.playlist.isSameList(this.audioService.getPlaylist())) && this.playlist.isCurrentIndex(index));
                        if (matchesSameItem) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 18: {
                    // Group 18 rewinds. For the service's current track the player position is
                    // reset, and whenever the cache service is bound the saved progress for that
                    // URL is set to 0. The rows are redrawn so the change shows.
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean isMatching = ((this.playlist.isSameList(this.audioService.getPlaylist())) && this.playlist.isCurrentIndex(index));
                        boolean messageChanged = false;
                        if (isMatching) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.urlAt(index), 0);
                            }
                            messageChanged = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.urlAt(index), 0);
                            messageChanged = true;
                        }
                        if (messageChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Group 19 deletes the cached file, through the bound service when present or
                    // a DELETE command otherwise.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCached(audioItem.url);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            if (trackEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio250264_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated radio_controls view keeps its own layout id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A defaultTitleId of -1 means not yet resolved.
        if (defaultTitleId == -1) {
            // The title is resolved once, and kept across calls in the same instance.
            defaultTitleId = AppStrings.getDefaultTitleId(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // A saved pendingItem means a load was interrupted, so gettingTrackInfo is forced true
            // even if the dialog was not visible yet.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title text goes back into the title view straight away, before the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent startIntent = getIntent();
        boolean launchedFromNotification;
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        } else {
            launchedFromNotification = false;
        }
        // Only a fresh launch auto-plays; recreation and launches from the notification leave
        // playback as it is.
        if ((savedInstanceState == null) && !launchedFromNotification) {
            autoPlayPending = true;
        } else {
            autoPlayPending = false;
        }
        // If the manager is already loading or expanding, no new request is made and the receiver
        // picks up the result. Otherwise a playlist that needs expansion is loaded asynchronously,
        // and one that does not is built from resource arrays and shown at once.
        if (!Radio250264_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable = Playlist.needsExpansion(this, R.array.Radio250264_track_types, R.array.Radio250264_track_files);
            if (expandable) {
                refreshNeeded = true;
                // A saved playlist younger than one day is reused
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms. The age is 0 when the track info dialog was
                // open or loading before recreation.
                this.loadPlaylist(maxAge);
            } else {
                // The direct build uses the same path, modes and class name as expandPlaylist,
                // with the shuffle mode taken from preferences and repeat OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio250264/radio_playlist_891700_57219_250264";
                expander = expander.fromResources(this, R.array.Radio250264_track_files, R.array.Radio250264_track_titles, R.array.Radio250264_track_descriptions, R.array.Radio250264_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.updateList();
            }
        } else {
            if (savedInstanceState == null) {
                // These flags are recomputed only on a fresh start; after recreation the saved
                // values are kept.
                refreshNeeded = expandable = Playlist.needsExpansion(this, R.array.Radio250264_track_types, R.array.Radio250264_track_files);
            }
            if (Radio250264_PlaylistManager.isExpanding(this)) {
                // The spinner is requested now; if the menu does not exist yet, progressPending
                // carries the request to onCreateOptionsMenu.
                updateRefreshItem();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.show(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to derive the colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    // Dialog 2 shows the track info, dialog 3 the progress while loading it
    @Override
    protected Dialog onCreateDialog(int dialogType) {
        // The dialogs are managed: onPrepareDialog runs before each showing and again when the
        // system re-shows them after recreation, which is why the content is filled there rather
        // than here.
        Dialog dialog;
        switch (dialogType) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String loadingMessage = getString(R.string.getting_track_info);
                progressDialog.setMessage(loadingMessage);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and clears pendingItem, so it is
                // not saved and restarted. The dialog is removed rather than dismissed, so the
                // next use builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
                dialog = infoBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onPrepareDialog from
                                // filling the dialog again and keeps it from being reported as
                                // open in saved state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogType);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        TrackInfoTask task = infoTask;
        if (task != null) {
            task.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String toastText;
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                toastText = this.getString(R.string.no_current_track);
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position and playback state, then asks the manager to
                // rebuild the list from resources.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = this.getString(R.string.repeating_all_songs);
                    this.setRepeatMode(mode, toastText);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    toastText = this.getString(R.string.repeat_is_off);
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, toastText);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = this.getString(R.string.repeating_current_song);
                    this.setRepeatMode(mode, toastText);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now-playing text unless it is the "no
                // track" placeholder, adding the URL for remote items. Without a current service
                // track it falls back to the local current item, and with nothing at all to the
                // app title.
                String statusText = "";
                AudioService playbackService = this.audioService;
                if ((playbackService != null) && playbackService.hasCurrentTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(this.getString(R.string.no_track))) {
                        statusText = this.getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if ((item != null) && item.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += item.url;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem item = this.playlist.getCurrentItem();
                    statusText = buildNowPlayingText(item);
                }
                String appTitle = statusText;
                if (appTitle.length() == 0) {
                    appTitle = this.getString(R.string.listening_to, AppStrings.getAppTitle(this, this.defaultTitleId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", appTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                toastText = this.getString(R.string.audio_shuffle_is_off);
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, toastText);
                break;
            }
            case R.id.shuffle_mode_on: {
                toastText = this.getString(R.string.audio_shuffle_is_on);
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, toastText);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Scroll position and playback state are written on every pause, so updateList can restore
        // the list position later.
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int type, Dialog dialog) {
        super.onPrepareDialog(type, dialog);
        if (type == 2) {
            if ((this.showingTrackInfo) && (trackInfoView != null)) {
                // Title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = trackTitle;
                    if ((text == null) || (text.length() <= 0)) {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, details and description all use the same show or hide
                // pattern, so they stay consistent when one value is missing.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String text = trackArtist;
                if ((text != null) && (text.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(text);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                text = trackAlbum;
                if ((text != null) && (text.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(text);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                text = trackYear;
                if ((text != null) && (text.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(text);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                text = trackShoutcast;
                if ((text != null) && (text.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(text);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                text = trackDescription;
                if ((text != null) && (text.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(text);
                        descText.setVisibility(View.VISIBLE);

                        // Re-scroll to nearly same position when config change (screen rotation) occurs.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (type == 3) {
            // A null pendingItem, for example after the load finished before recreation, means
            // nothing is loading, so the progress dialog is just removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // Stream item, get the stream metadata
                    String url = item.url;
                    // A live URL equal to lastBadHtml skips the network and goes straight to empty
                    // stream info.
                    if (!isDifferentFromLastHtml(url)) {
                        final StreamInfo stream = StreamInfo.empty();
                        this.onTrackInfoLoaded(item, stream);
                        return;
                    }
                    final MetadataLoadTask.LoaderListener callback = new Radio250264_StatusCallback(this, item);
                    this.pendingItem = item;
                    MetadataLoadTask task = new MetadataLoadTask(callback);
                    this.infoTask = task;
                    task.execute(new String[]{url});
                } else {
                    // Track item
                    final TrackInfoListener callback = new Radio250264_TagCallback(this, item);
                    // Track items: bundled assets are opened as file descriptors for the tag
                    // reader, and other URLs go to StreamInfoTask.
                    this.pendingItem = item;
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.infoTask = task;
                        try {
                            String itemUrl = item.url;
                            // The asset path is prefixed with the playlist folder when one is set;
                            // for example folder "Radio250264" and URL "a.mp3" open
                            // "Radio250264/a.mp3".
                            String folderName = playlist.folder;
                            if ((folderName != null) && !"".equals(folderName)) {
                                itemUrl = folderName + "/" + itemUrl;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(itemUrl)});
                        } catch (IOException error) {
                            // If the asset cannot be opened, the dialog falls back to the item's
                            // own title, album, year and artist, without details or description.
                            error.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoScrollY = 0;
                                        trackTitle = item.title;
                                        trackAlbum = item.album;
                                        trackYear = item.year;
                                        trackArtist = item.artist;
                                        trackShoutcast = null;
                                        trackDescription = null;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int index = this.permissionItemIndex;
                    this.applyRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int index = this.permissionItemIndex;
                    this.applyRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int index = this.permissionItemIndex;
                    this.applyRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.expandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio250264_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // Connect to audio service
        if (!serviceBound && !serviceBinding) {
            // The service is bound with a START intent carrying player type 3. onStart ends by
            // calling updateNowPlayingUi, which does nothing until the connection delivers the
            // service.
            serviceBinding = true;
            Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps079.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // Broadcast receiver
        if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null, so repeated
            // onStart calls do not register twice. All three go through LocalBroadcastManager and
            // are undone in onStop.
            final IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps079.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            // Register receiver with broadcast manager
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            // Register receiver with broadcast manager
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps079.Radio250264.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps079.Radio250264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps079.Radio250264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps079.Radio250264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps079.Radio250264.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            // Register receiver with broadcast manager
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        this.updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.expandable && !Radio250264_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The service is unbound once bound or binding. Clearing both flags lets onStart bind again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping titleView makes the next updateNowPlayingUi set the title text again, because
        // it writes the title only when the view reference is null.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        LinearLayout controls;
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the local cursor first so the adapter highlights the row, then tells the service to
     * play that index with auto-play off. If the service is not bound yet, it binds with the same
     * intent and onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
     */
    private void playTrack(int indexInPlaylist) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(indexInPlaylist);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(indexInPlaylist);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TRACK_INDEX", indexInPlaylist);
            this.startService(intent);
            // Clearing titleView forces updateNowPlayingUi to write the new track's title.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlayingUi();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives
     * recreation through onSaveInstanceState.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int titleResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                titleResId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                titleResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                titleResId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(titleResId);
    }

    /**
     * Returns "radio" plus "_event", which is "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Builds an empty playlist with the same path and modes as the direct build and passes it to
     * the manager through setCurrentPlaylist before sending EXPAND with the resource array ids.
     * SAVE_AFTER_EXPANDING is set, which is why the EXPANDED branch of the receiver does not save.
     * The spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.Radio250264.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio250264_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio250264/radio_playlist_891700_57219_250264";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass().getName();
        Radio250264_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250264_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250264_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250264_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250264_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME", "Radio250264_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Attaches the current playlist to the list, creating the adapter on first use, and restores
     * the scroll position saved as "listIndex". With a connected service it then handles pending
     * auto-play, playing only when the service is stopped, or paused on another list.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio250264));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean isLoadedList = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isLoadedList)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean isLoadedList = this.playlist.isSameList(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || (this.audioService.isPaused() && !isLoadedList)) {
                    this.playTrack(0);
                }
            } else {
                // Nothing was pending, so there is no flag to clear.
                return;
            }

            // Reached only with the service connected. Without it, autoPlayPending stays set for
            // onServiceConnected to consume.
            this.autoPlayPending = false;
        }
    }

    /**
     * With -1 the primary colour comes from the toolbar theme attribute, and if that attribute is
     * unresolved the previous primaryColor is kept. The secondary colour is derived from the same
     * theme. Play, pause, stop, the title and the time label are tinted with the primary colour.
     */
    private void applyToolbarTheme(int contrastColor) {
        if (contrastColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Retrieve primary color from toolbar theme
                contrastColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.primaryColor = contrastColor;
            }
        } else {
            this.primaryColor = contrastColor;
        }
        this.secondaryColor = this.primaryColor;
        int resourceId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resourceId), this.primaryColor);
        }
        ImageView controlIcon = (ImageView) findViewById(R.id.play);
        if (controlIcon != null) {
            controlIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.pause);
        if (controlIcon != null) {
            controlIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView controlLabel = (TextView) findViewById(R.id.track_title);
        if (controlLabel != null) {
            controlLabel.setTextColor(this.primaryColor);
        }
        controlLabel = (TextView) findViewById(R.id.time_current);
        if (controlLabel != null) {
            controlLabel.setTextColor(this.primaryColor);
        }
        controlIcon = (ImageView) findViewById(R.id.stop);
        if (controlIcon != null) {
            controlIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates before sending the item, the playlist folder and the type to SetRingtoneService.
     * External storage must be mounted, a playlist must exist, the index must be valid, the item
     * must not be a live stream, and a ringtone also needs telephony. Each failure shows its own
     * toast.
     */
    private void applyRingtone(int index, int ringtoneType) {
        boolean isExternalstorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        String message;
        if (isExternalstorageAvailable) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    boolean isLiveStream = audioItem.type.isLive();
                    if (isLiveStream) {
                        message = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        message = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String errorMessage = this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMessage = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            message = this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String message) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(message);
        }
    }

    // Helpers

    private SharedPreferences getAudioPreferences() {
        // A fixed preferences file, separate from the activity's own getPreferences(0) file, which
        // holds the list position.
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps079.AudioActivity", 0);
    }

    /**
     * The stored preference wins. Without one, the local list's mode is used, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode plistMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (plistMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            plistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return plistMode;
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
            // the restore scrolls to the top.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences shPref = this.getPreferences(0);
            if (shPref != null) {
                SharedPreferences.Editor editor = shPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // The playback state name and current index are stored with the scroll
                        // position, but only when a playlist exists.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        int currentTrack = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list that isSameList with ours, whatever the playback
     * state; false until the service is connected.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if ((this.audioService != null) && (this.playlist != null)) {
            result = this.playlist.isSameList(this.audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Write-settings access is a runtime grant only from API 23 on, so lower levels report true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A phone type other than PHONE_TYPE_NONE counts as telephony; the ringtone menu entry and
     * applyRingtone depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = tm == null;
        if (!hasPhone) {
            int phoneType = tm.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    /**
     * Stores the pending type and index, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult resumes;
     * any other choice or a cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        this.permissionRequestCode = type;
        this.permissionItemIndex = itemIndex;
        String promptMessage = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(promptMessage, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final String PACKAGE_URI = "package:com.E.L.I.lab.dev3939.andapps079";
                        final String ACTION_MANAGE_WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";
                        final int REQUEST_WRITE_SETTINGS = 50;
                        Intent intent = new Intent(ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(PACKAGE_URI));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so quick successive messages replace the text on screen instead of
     * queueing behind each other.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. If the service's list
     * does not match the activity's but is the same list as the new one, its current index is
     * reused when it still points at the service's current item. Otherwise the item is searched
     * for, then its URL; for example a stale index 4 whose item now sits at 2 becomes 2.
     */
    private void syncPlaylist(Playlist largeSet) {
        if ((this.audioService != null) && (largeSet != null)) {
            Playlist playerList = this.audioService.getPlaylist();
            if (playerList != null) {
                if (!playerList.matches((Object) this.playlist)) {
                    if (!playerList.isSameList(largeSet)) {
                        // A service list that is a different playlist altogether is left in place:
                        // the method returns before handing anything over.
                        return;
                    }
                    int index = playerList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(playerList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem player = this.audioService.getCurrentItem();
                        if (player != null) {
                            index = largeSet.indexOf(player);
                            if (index == -1) {
                                index = largeSet.indexOfUrl(player.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (largeSet.isValidIndex(index)) {
                        largeSet.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the rows show the right
                // status.
                largeSet.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(largeSet);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The manager reads the list passed through setCurrentPlaylist, so it is set before the SAVE
     * intent starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps079.Radio250264.PlaylistManager.action.SAVE", null, this, Radio250264_PlaylistManager.class);
        saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME", "Radio250264_playlist.json");
        Radio250264_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Shows the spinner in the refresh item when it exists; otherwise it records the request in
     * progressPending for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.action_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Removes the spinner and clears any deferred request, so a later menu build does not start it
     * again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressPending = false;
    }

    /**
     * Does nothing unless the service holds this list. The title is written only when titleView is
     * null, which is after onStop or playTrack reset it. The time shows "0:00" without a current
     * track or position. While playing, the one-second progress loop is started.
     */
    private void updateNowPlayingUi() {
        if ((this.audioService != null) && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }
                this.setTimeText(timeText);
                if (this.audioService.isPlaying() && (this.timeView != null)) {
                    final long DELAY_MILLISEC = 1000L;
                    this.timeView.postDelayed(this.progressUpdater, DELAY_MILLISEC);
                }
            } else {
                String timeText = "0:00";
                this.setTimeText(timeText);
            }
            boolean playing = this.audioService.isPlaying();
            this.updatePlayPauseButtons(playing);
        }
    }

    // Broadcast Receiver Class
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every player broadcast is ignored unless the service holds this list. State changes
         * update the title, buttons, seek bar and blinker and then redraw the rows. Position
         * changes update the time, text changes the title, and errors replace the title with the
         * message. TRACK_CHANGED has no branch of its own.
         */
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps079.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = data.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.STATE");
                data.getIntExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is turned back into a constant with
                // valueOf.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateValue);
                switch (playerState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String timeValue = "0:00";
                        setTimeText(timeValue);
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String timeValue = "0:00";
                        setTimeText(timeValue);
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the "no track"
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps079.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = data.getIntExtra("com.E.L.I.lab.dev3939.andapps079.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                } else {
                    int position = data.getIntExtra("com.E.L.I.lab.dev3939.andapps079.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps079.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = data.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder. While the service is stopped,
                // real text is replaced by an empty title unless the placeholder is already
                // showing.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }
                setTrackTitle(titleText);
            } else if (!"com.E.L.I.lab.dev3939.andapps079.broadcast.TRACK_CHANGED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps079.broadcast.ERROR".equals(action)) {
                String errorMessage = data.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receiver for AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receivers
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results. LOADED and EXPANDED adopt the manager's list with the
         * stored repeat and shuffle modes, sync it with the service and redraw; LOADED also saves
         * it. NOT_LOADED falls back to expanding from resources. An ERROR with status
         * ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            int playPolicy = 0;
            if ("com.E.L.I.lab.dev3939.andapps079.Radio250264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playPolicy is decided before `playlist` is replaced, by comparing the service's
                // list with the old one; 1 means the service had no list or was on this one, so it
                // receives the new list.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist))) {
                    playPolicy = 1;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist plist = Radio250264_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (playPolicy != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps079.Radio250264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps079.Radio250264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist))) {
                    playPolicy = 1;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist plist = Radio250264_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateList();
                    if (playPolicy != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. Only ERROR with an ERROR_EXPANDING status changes
            // the UI; the saving and loading errors fall through.
            if (!"com.E.L.I.lab.dev3939.andapps079.Radio250264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps079.Radio250264.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = data.getStringExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone/notification sound/alarm sound has been set
            } else if ("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.ERROR".equals(action)) {
                // Setting the sound failed
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with the player's
     * state, returning true when anything changed so onPostExecute redraws the rows. The activity
     * field must be set before execute, because doInBackground reads the playlist and both
     * services through it.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Radio250264 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean completed = false;
            Playlist playlist = this.activity.playlist;
            if ((playlist != null) && (activity.cacheService != null)) {
                // Both cache policies are read once per run, so every item in a pass is judged by
                // the same settings.
                boolean shouldKeepCached = CachePolicy.isCacheEnabled();
                boolean shouldDownloadQueued = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service holds another list, a placeholder from AudioItem.empty() is
                    // compared instead of the player's item.
                    AudioItem playerItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isPlayerItem = item.matches(playerItem);
                        // Only URLs the cache service already tracks are reconciled.
                        if (activity.cacheService.isLoaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // The downloaded flag is kept only if caching is enabled and the file
                            // still exists; otherwise it is cleared.
                            if (cacheItem.downloaded) {
                                if (!(shouldKeepCached && activity.isFileCached(cacheItem.filePath))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    completed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (shouldKeepCached && activity.isFileCached(cacheItem.filePath)) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                completed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading when auto-download is on, as long
                            // as the item is downloadable and not live.
                            if (shouldDownloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.startDownload(item.url);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!sameList || !isPlayerItem)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                completed = true;
                            }
                        }
                        // The player's current item gets its status from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and no change in any other
                        // state.
                        if (sameList && isPlayerItem) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(url, state);
                            completed = true;
                        }
                    }
                } else {
                    // Without a connected service only the downloaded-flag reconciliation runs;
                    // play states and queued downloads are left alone.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.cacheService.isLoaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (shouldKeepCached && activity.isFileCached(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (shouldKeepCached && activity.isFileCached(cacheItem.filePath)) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            completed = true;
                        }
                    }
                }
            }
            return completed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object updated) {
            Boolean refresh = (Boolean) updated;
            if ((!isCancelled()) && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
