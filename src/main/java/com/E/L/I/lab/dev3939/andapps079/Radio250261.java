/*
 * Shows one radio playlist in a RecyclerView and drives a separately running audio playback
 * service. Play, pause, stop and track changes go to the service as start intents, and the service
 * reports its state back through local broadcasts, which update the title, time, seek bar and
 * buttons. The playlist is either built directly from resource arrays or loaded, expanded and
 * saved by a playlist manager service. That manager hands lists over through a static holder and
 * announces each result by broadcast. A per-track context menu can set the track as a ringtone,
 * notification or alarm sound behind a two-stage permission flow, manage cached downloads and
 * fetch track info into managed dialogs. onStart binds the service and registers the receivers,
 * and onStop undoes both, so service-dependent paths must cope with a null or unbound service.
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
 * Implements the view click listener for the transport buttons and the adapter's item-click and
 * context-menu callbacks, so row taps and long presses reach onTrackSelected and
 * onTrackMenuCreate.
 */
public class Radio250261 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * Shared across all instances; isParentReachable asks it whether the parent activity can be
     * reached from this one.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Status bar colour last supplied by onToolbarSwatchReady, which also paints it onto the music
     * controls layout.
     */
    private int toolbarColor;

    /**
     * Id of the managed progress dialog; showing it makes onPrepareDialog start the track info
     * fetch for pendingTrackInfo.
     */
    protected static final int PROGRESS_GETTING_TRACK_INFO = 3;
    /**
     * Id of the managed dialog that displays the collected trackInfo* fields.
     */
    protected static final int TRACK_INFO = 2;
    /**
     * Request code for the system write-settings screen; it must differ from the 1 to 3 codes used
     * for storage permission requests, because onActivityResult and onRequestPermissionsResult
     * tell them apart by this value.
     */
    protected static final int REQUEST_SET_SETTINGS_PERMISSION = 50;

    /**
     * Last text given to setTitleText, kept even when the title view is missing so it can be saved
     * and restored and compared against the no-track message.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Radio250261.PlaylistCacheTask cacheTask;

    /**
     * Root of the inflated track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and re-applied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only between a fetch starting and
     * showTrackInfo or a cancel, and it is saved so a recreated activity knows a fetch was
     * underway.
     */
    AudioItem pendingTrackInfo;
    /**
     * Running fetch task; keeping it lets the progress dialog's cancel listener and onDestroy
     * abort it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * -1 means the default title id has not been looked up yet; onCreate fills it once.
     */
    int defaultTitleId = -1;
    /**
     * URL compared by isNewHtml; while it is null, any non-null URL counts as new.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist's resource arrays need expansion by the playlist manager. It controls
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. It is consumed by setupAdapter
     * or onServiceConnected, whichever first sees both a playlist and a bound service.
     */
    private boolean autoPlayPending;
    /**
     * True from a configuration-retain request until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1 when
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * List position that goes with pendingRequestCode; -1 when nothing is pending.
     */
    private int pendingPosition = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True while the refresh spinner has been requested but not yet applied to a menu item, so
     * onCreateOptionsMenu can apply it once the menu exists.
     */
    private boolean progressRunning;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be on screen; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * Overwritten from stored preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private CacheController cacheController;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Single reused toast, so quick successive messages replace each other instead of queuing up.
     */
    private Toast toast = null;

    /**
     * Initial value is replaced by applyToolbarColor during onCreate.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * True between onServiceConnected and onStop's unbind.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop, so a bind that is still pending is neither
     * repeated nor left bound.
     */
    private boolean serviceBinding = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShareAction = false;
    /**
     * Visibility that the next blink tick will apply to the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so anything posted to it runs
     * on the UI thread; background fetch callbacks rely on this to touch views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. When set, it takes
     * priority over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * The service's own playlist is compared with isSameList. This is false while the service is
     * unbound or no playlist is loaded, and many UI paths use it to ignore activity from other
     * playlists.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null)
        {
            return false;
        }

        return playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only Marshmallow and
     * later need the runtime Settings.System.canWrite check.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Assumes a phone when no TelephonyManager is available. PHONE_TYPE_NONE marks a device
     * without a telephony radio, which can't use a ringtone, so that option is hidden and refused.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
        {
            hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Swaps the refresh item for a progress action view. If the menu does not exist yet,
     * progressRunning stays true so onCreateOptionsMenu applies the spinner later; once applied,
     * the flag is cleared.
     */
    private void updateRefreshAction()
    {
        boolean retval = true;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
            retval = false;
        }

        progressRunning = retval;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age
     * that the manager uses to judge the file. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.action.LOAD", null,
                this, Radio250261_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME", "Radio250261_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Restores the plain refresh icon and clears progressRunning, so a recreated menu does not
     * bring the spinner back.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressRunning = false;
    }

    /**
     * Runs after the base class's delayed ad load, then shows the ad in this layout's content ad
     * slot.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * First permission stage, used when system settings can't be written. It records the pending
     * action and shows an explanation. OK opens the system write-settings screen, whose result
     * reaches onActivityResult and continues with requestSetAudio; any other button or cancel
     * discards the pending action.
     */
    private void requestWriteSettings(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
            message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The same listener serves both buttons, so anything other than the positive
                    // button takes the discard path.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app rather
                            // than the general list.
                            intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps079"));
                            startActivityForResult(intent, REQUEST_SET_SETTINGS_PERMISSION);
                            break;
                        }

                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * Second permission stage: storage write access, which is needed before a track can be set as
     * a sound. If access is already granted, the action runs at once. For example, group 2 at
     * position 5 calls setAsAudio(5, TYPE_NOTIFICATION), then clears the pending pair. Otherwise
     * the pending pair is kept until onRequestPermissionsResult reads it.
     */
    private void requestSetAudio(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the system says the user has declined before;
            // otherwise the request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(
                    message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    // The anonymous listener reads the field rather than the
                                    // parameter. The request code must stay 1 to 3 so
                                    // onRequestPermissionsResult can map it back to a sound type.
                                    ActivityCompat.requestPermissions(Radio250261.this, permissions, pendingRequestCode);
                                    break;
                                }

                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            }
            else
            {
                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The menu group doubles as the permission request code, so the result handler
                // knows which sound type to set.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                // Codes outside 1 to 3 do nothing, but the pending pair is still cleared below.
                default:
                case 0:
                    break;

                case 1:
                    setAsAudio(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsAudio(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsAudio(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one click listener that switches on the button id. The cancel listener
     * covers back presses and outside touches, which fire neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Receives the fetch result, possibly from a background callback. Task and pending item are
     * cleared at once so a later progress-dialog cancel doesn't touch a finished task, and so a
     * save no longer records a fetch in progress. The UI work is posted to the main-thread
     * handler.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingTrackInfo = null;

        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // removeDialog, rather than dismiss, discards the progress dialog so the
                        // next showDialog rebuilds it and runs onPrepareDialog again.
                        removeDialog(PROGRESS_GETTING_TRACK_INFO);

                        String info = "";
                        String newline = System.getProperty("line.separator");

                        // A null result or the empty StreamInfo means no stream metadata, so only
                        // the playlist title is shown and the stream status text stays empty.
                        if ((streamInfo == null) || (streamInfo == StreamInfo.empty()))
                        {
                            trackInfoTitle = trackItem.title;
                        }
                        else
                        {
                            if (streamInfo.getStreamTitle().length() > 0)
                            {
                                // For example, a track titled Jazz FM with stream title Song A
                                // gives "Jazz FM", two line breaks, then "Song A".
                                trackInfoTitle = trackItem.title + newline + newline + streamInfo.getStreamTitle();
                            }
                            else
                            {
                                trackInfoTitle = trackItem.title;
                            }

                            // Any non-zero status counts as online.
                            int nameId = (streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                            info =  getString(nameId)+ newline +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        }

                        trackInfoShoutcast = info;
                        // Streams carry no artist, album or year, so these are blanked, and
                        // onPrepareDialog hides those sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = trackItem.description;

                        // A new dialog starts scrolled to the top; only a restored activity reuses
                        // a saved offset.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO);
                        isNewHtml(trackItem.url);
                    }
                }
            );
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. For example, with lastBadHtml null,
     * any stream URL returns true and a fresh metadata fetch starts.
     */
    private boolean isNewHtml(String uri)
    {
        boolean retval = (uri != null) && !uri.equals(lastBadHtml);
        return retval;
    }

    /**
     * The stored preference wins, then the current playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode wantedMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (wantedMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            wantedMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return wantedMode;
    }

    /**
     * Applies the mode to both the activity's list and the service's list, which may be the same
     * object, then persists it so getPlaylistMode returns it next time. A null or empty message
     * skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
        }

        // Save the setting so the user doesn't have to set it again
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before any later read in
                // this process.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service receives repeat mode through its setter rather than by writing
     * its playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Save the setting so the user doesn't have to set it again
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

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Gives the service a freshly loaded list without losing its place. Callers have already set
     * playlist to newList, so the match test compares the service's list with the new one. If they
     * differ but are the same list, the service's current track is located in newList by item,
     * then by URL. For example, service index 2 playing B, with B now at index 4, makes newList's
     * current index 4. A different list is left untouched.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        if ((audioService != null) && (newList != null))
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {

                if (!serviceList.matches(playlist))
                {
                    if (!serviceList.isSameList(newList))
                    {
                        // The service is on some other playlist; replacing it would interrupt that
                        // playback.
                        return;
                    }

                    int index = serviceList.getCurrentIndex();

                    // Find the service's current track in the new list
                    if ((index == -1) || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newList.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newList.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // A failed lookup leaves -1, which isValidIndex rejects, so newList keeps its
                    // own current index.
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so it matches what is actually
                // playing.
                newList.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            // The same player type value this activity puts in every play and start intent.
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes the controls only while the service plays this playlist. The title is rewritten
     * only when trackTitleView is null; playTrackAt and onStop null it to force this. While
     * playing, it schedules progressRunnable one second ahead to keep the clock moving.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                if (audioService.hasCurrentTrack())
                {
                    if (trackTitleView == null)
                    {
                        String text = audioService.getNowPlayingText();
                        setTitleText(text);
                    }

                    String newTime;
                    int position = audioService.getPosition();

                    // The service reports -1 for an unknown position; that case shows 0:00 instead
                    // of formatting a negative time.
                    if (position != -1)
                    {
                        newTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        newTime = "0:00";
                    }

                    setTimeText(newTime);

                    if (audioService.isPlaying() && (timeCurrentView != null))
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    String newTime = "0:00";
                    setTimeText(newTime);
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * -1 means no colour was supplied, so the primary colour of the toolbar theme is used, if that
     * attribute resolves. The accent colour falls back to the main colour unless the theme gives a
     * secondary one. Buttons are tinted with SRC_IN so only their icon shapes take the colour.
     */
    private void applyToolbarColor(int newColor)
    {
        if (newColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }
        else
        {
            themeColor = newColor;
        }

        themeAccentColor = themeColor;

        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), themeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);

        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the position holds an item,
     * the item is not a live stream, and a ringtone is not wanted on a device without a phone.
     * Only then does it start SetRingtoneService with the item, the playlist's audio folder and
     * the RingtoneManager type. Each failing check shows its own long toast.
     */
    private void setAsAudio(int position, int ringtoneType)
    {
        String message;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    // A live stream has no fixed file to store, so it can't become a sound of any
                    // type.
                    if (item.type.isLive())
                    {
                        String type = ringtoneTypeName(ringtoneType);

                        message = getString(R.string.unable_to_set_live_stream, type);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            String type = ringtoneTypeName(ringtoneType);

            message = getString(R.string.unable_to_set_no_external_storage, type);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException; the callers only pass the three constants.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int nameId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        String name = getString(nameId);
        return name;
    }

    /**
     * Lower-cases the activity type and adds a suffix: Radio becomes radio_event.
     */
    private static String getEventName()
    {
        String retval = "Radio";
        retval = retval.toLowerCase() + "_event";

        return retval;
    }

    /**
     * Analytics title is the activity's localized title string.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Radio250261_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Resource array of activity class names that the base class treats as parents.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily because the controls come from an inflated stub and onStop
     * drops cached views. A missing view makes this a no-op.
     */
    private void setTimeText(String newText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(newText);
        }
    }

    private void setTitleText(String newText)
    {
        // Stored before the view check, so the text survives even when the title view is absent.
        statusText = newText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(newText);
        }
    }

    /**
     * Selects the position in the local list, then plays it only if the adapter has an item there
     * and the service is known; without the service, only the selection moves. recyclerView must
     * already be set, which onCreate does. The service receives the whole list with auto-play off,
     * plus a play intent carrying the index.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces updateNowPlayingUi to look the title view up again and rewrite the
            // now-playing text.
            trackTitleView = null;

            // When the service is not bound yet, binding with the same play intent lets
            // onServiceConnected refresh the UI; otherwise it is refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Pause is shown only when the service plays and is on this playlist; in every other case play
     * is shown. The two buttons are always toggled in opposite directions.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isNowPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isNowPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isNowPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a fresh expansion of the playlist from the four resource arrays. An expander playlist
     * with this activity's path, class name and modes is placed in the manager's static holder
     * before the EXPAND intent, which also carries the file name and a request to save afterwards.
     * The spinner runs until the PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist()
    {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.action.EXPAND", null,
                context, Radio250261_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio250261/radio_playlist_891700_57219_250261";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from preferences while repeat starts as OFF; PlaylistManagerReceiver later
        // applies the stored repeat mode to the result.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        String name = getClass().getName();
        expander.className = name;

        Radio250261_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio250261_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio250261_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio250261_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio250261_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME", "Radio250261_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, and scrolls back
     * to the position saved by saveListPosition, defaulting to 0. It then handles any pending
     * auto-play, but only once both the playlist and the service exist; otherwise the flags stay
     * set for onServiceConnected.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            int rowLayout = R.layout.audio_list_row_radio250261;

            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, rowLayout);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                Playlist service = audioService.getPlaylist();
                boolean sameList = playlist.isSameList(service);
                // Auto-play may start only when the service is stopped, or paused on a different
                // list, so a playing or paused track of this same list is never restarted.
                boolean canPlay = audioService.isStopped() || ((audioService.isPaused()) && !sameList);

                if (canPlay)
                {
                    playTrackAt(autoPlayTrack);
                }

                // The explicit index is consumed whether or not it was played, so a later
                // setupAdapter call won't replay it.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                Playlist service = audioService.getPlaylist();
                boolean sameList = playlist.isSameList(service);
                boolean canPlay = audioService.isStopped() || ((audioService.isPaused()) && !sameList);

                if (canPlay)
                {
                    playTrackAt(0);
                }
            }

            // Cleared once both playlist and service were present, even when playback was not
            // allowed.
            autoPlayPending = false;
        }
    }

    /**
     * Puts the current list into the manager's static holder, then starts SAVE for the JSON file;
     * the holder must be filled before the intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.action.SAVE", null,
                this, Radio250261_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME", "Radio250261_playlist.json");
        Radio250261_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Named preferences file holding the shuffle and repeat mode settings. These differ from the
     * per-activity getPreferences file, which holds list position and playback fields.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps079.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's private preferences; setupAdapter restores only the row.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        // No fully visible row, as with an empty list or a partly scrolled single row, yields -1;
        // it is stored as 0 so scrollToPosition gets a valid index.
        if (position == -1)
        {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putInt("listIndex", position);

        if (playlist != null)
        {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * Each tick flips the time view between visible and invisible to signal a pause. Every
     * non-paused state stops it and forces the view visible, because the last tick may have left
     * it hidden.
     */
    private BlinkHandler blinkTimer = new BlinkHandler(
        new Runnable()
        {
            @Override
            public void run()
            {
                if (timeCurrentView != null)
                {
                    int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                    timeCurrentView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Handles playback service broadcasts. Every broadcast is ignored unless the service is bound
     * and playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This also covers a null service, since isPlayingThisPlaylist returns false then.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps079.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name, so the service must always
                // send a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Pause is shown while still preparing, so the user can stop a slow start, and
                    // progress resets to zero for the new track.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String text = audioService.getNowPlayingText();
                            setTitleText(text);
                        }

                        updatePlayPauseButtons(true);

                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The no-track message is left in place; any other title is cleared when
                        // playback stops.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }

                        break;
                    }

                    case Playing:
                    {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if ((blinkTimer != null) && (timeCurrentView != null))
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Rows are rebound after every state change so per-track indicators follow the new
                // state; recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps079.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps079.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    String newTime = TimeFormatter.format(seekPosition);

                    setTimeText(newTime);
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps079.extra.SEEK_POSITION", 0);
                    String newTime = TimeFormatter.format(seekPosition);

                    setTimeText(newTime);
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps079.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track message. A non-empty text while stopped
                // becomes blank, unless the title already shows no-track. For example, stopped
                // with title "Song A" and new text "Song B" gives "".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            }
            else if ("com.E.L.I.lab.dev3939.andapps079.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to update on a track change
            }
            else if ("com.E.L.I.lab.dev3939.andapps079.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED take the list from the manager's
     * static holder, re-apply the stored repeat and shuffle modes and rebind the adapter.
     * NOT_LOADED falls back to expansion. ERROR stops the spinner only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isStreamList = false;

            if ("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the playlist is replaced: true when the service has no list or
                // holds one equal to the old local list, so it should follow the new one. This
                // also guarantees audioService is non-null where isStreamList is used.
                if ((audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist)))
                {
                    isStreamList = true;
                }

                // Missing preferences default to OFF for repeat; the stored modes override
                // whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedList = Radio250261_PlaylistManager.getLoadedPlaylist();

                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before the adapter is bound, so the service's current track index
                    // is already carried into the list the rows display.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // The loaded list is saved straight back through the manager with the modes
                    // just applied.
                    savePlaylist();

                    // Hands the new list to the service once more, with the player type value;
                    // this applies even when syncServicePlaylist changed nothing.
                    if (isStreamList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Re-entering with the service paused on this list restarts the blink that
                    // signals the pause.
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            // Blink the time so the user can see that the player is paused
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resource arrays; this ends
                // in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if ((audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist)))
                {
                    isStreamList = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedList = Radio250261_PlaylistManager.getLoadedPlaylist();

                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupAdapter();

                    if (isStreamList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even if the holder was empty and nothing changed.
                hideRefreshAction();
            }
            else if ("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist has been saved
            }
            else if ("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING needs action
                    // because only expansion shows the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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
            }
        }
    }

    /**
     * Connection to the playback service. On connect it stores the service, refreshes the
     * controls, and either hands the service this playlist or adopts the service's copy of it. It
     * then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference whose get() may return null, which is why the checks
            // below test audioService again.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            if ((audioService != null) && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    // Blink the time so the user can see that the player is paused
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();

                    // An idle service with no tracks receives this playlist, with auto-play off so
                    // nothing starts by itself.
                    if ((serviceList == null) || (serviceList.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        // If the playlists match, show the service's copy of the list
                        if (playlist.isSameList(serviceList))
                        {
                            // When both describe the same list, the service's instance replaces
                            // the local one, so the rows show its current index and state rather
                            // than a stale copy.
                            playlist = serviceList;

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }

                    // Unlike setupAdapter, an explicit auto-play index here plays without checking
                    // the service state.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);

                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        // As in setupAdapter, a list that is playing is not interrupted.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist())))
                        {
                            playTrackAt(0);
                        }

                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // This should only be called in the unlikely event that the service crashes
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service. On connect it stores the service, marks it bound,
     * calls switchTo with the shared cache file name and then mergeAndDelete with this activity's
     * own cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio250261_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // This should only be called in the unlikely event that the service crashes
            cacheBound = false;
            // The controller field is cleared together with the bound flag.
            cacheController = null;
        }
    };

    /**
     * Reconciles cache records with the playlist on a background thread. It returns whether any
     * record changed, so onPostExecute can rebind the rows. owner must be set before execute,
     * since every field access goes through it.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Radio250261 owner;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = owner.playlist;
            boolean modified = false;

            if ((playlist != null) && (owner.audioCacheService != null))
            {
                boolean cachingEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    // Only when the service plays this same list does its current item count;
                    // otherwise an empty item is compared, and playingThisPlaylist also gates
                    // every use of isCurrentItem.
                    boolean playingThisPlaylist = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    AudioItem currentItem = (playingThisPlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();

                    for (int ii = 0; ii < count; ii++)
                    {
                        // Checked per item so a cancel from onStop stops the loop at the next
                        // track.
                        if (isCancelled()) break;

                        AudioItem item = owner.playlist.getItem(ii);

                        if (item != null)
                        {
                            String url = item.url;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (owner.audioCacheService.isLoaded(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                // A record marked downloaded is only believed when caching is
                                // enabled and its file still exists under the service's file path;
                                // otherwise the flag is cleared.
                                if (cacheItem.downloaded)
                                {
                                    boolean isDownloaded = (cachingEnabled && (owner.audioCacheService != null) &&
                                        (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                        new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists());

                                    if (!isDownloaded)
                                    {
                                        // The file was cached but was then removed
                                        owner.audioCacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isDownloaded = (cachingEnabled && (owner.audioCacheService != null) &&
                                        (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                        new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists());

                                    if (isDownloaded)
                                    {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        // The file was cached but was then removed
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                // Make sure the auto-download state is set
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued remote tracks start downloading.
                                // Live streams are skipped because they have no end to download;
                                // starting a download does not mark a change.
                                if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isRemote() && !item.type.isLive())
                                    {
                                        owner.audioCacheService.startDownload(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // Items that are no longer being played are marked as stopped
                                    boolean isPlayingThisItem = playingThisPlaylist && isCurrentItem;

                                    if (!isPlayingThisItem)
                                    {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current track's record is made to follow the service: STREAMING
                            // or PLAYING while playing, depending on isStreaming, or PAUSED while
                            // paused. Stopped leaves it unchanged.
                            if (playingThisPlaylist && isCurrentItem)
                            {
                                // While we are at it, make sure the current item state matches that of
                                // the service.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = owner.playlist.size();

                    for (int ii = 0; ii < count; ii++)
                    {
                        if (isCancelled()) break;

                        AudioItem item = owner.playlist.getItem(ii);

                        if (item != null)
                        {
                            String url = item.url;

                            if (owner.audioCacheService.isLoaded(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                if (cacheItem.downloaded)
                                {
                                    boolean isDownloaded = (cachingEnabled && (owner.audioCacheService != null) &&
                                        (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                        new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists());

                                    if (!isDownloaded)
                                    {
                                        // The file was cached but was then removed
                                        owner.audioCacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isDownloaded = (cachingEnabled && (owner.audioCacheService != null) &&
                                        (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                        new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists());

                                    if (isDownloaded)
                                    {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        // The file was cached but was then removed
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this unboxing never sees null.
            Boolean modified = (Boolean)result;

            // A cancelled task or no changes leaves the rows alone.
            if (!isCancelled() && modified && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves everything the track info dialogs and menu need after recreation. The scroll offset is
     * read from the live dialog only while it is showing, so a closed dialog keeps the last stored
     * value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfo != null)
        {
            // Saved only while a fetch is running; onCreate treats its presence as restored track
            // info and loads the playlist with a zero maximum age.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved under the name onCreate reads back, so a spinner requested before the menu existed
        // is still applied after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs are built once per id until removeDialog; their contents are filled in
     * onPrepareDialog. The info dialog keeps its inflated view in trackInfoView, and both of its
     * close paths clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO:
            {
                LayoutInflater factory;

                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                // OK and cancel both clear the showing flag, so a recreated activity does not
                // reopen a dismissed dialog.
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
            }

            case PROGRESS_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling aborts the running fetch and removes the dialog, so the next request
                // builds a fresh one and onPrepareDialog starts a new fetch. With no task running,
                // it only closes.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                };

                dialog.setOnCancelListener(cancelListener);
                return dialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs on every showDialog. For track info it fills the title, falling back to the no-title
     * string, and shows or hides each section heading, divider and text together. For the progress
     * dialog it picks and starts the fetch for pendingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);

                    textView.setText(text);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, because scrolling
                        // before the new description is laid out would be clamped to the old
                        // content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_GETTING_TRACK_INFO)
        {
            final AudioItem trackItem = pendingTrackInfo;

            if (trackItem != null)
            {
                // Live streams have no file tags. Their status comes from a metadata fetch, but
                // only for a URL isNewHtml accepts; otherwise the dialog opens at once with empty
                // stream info.
                if (trackItem.type.isLive())
                {
                    if (isNewHtml(trackItem.url))
                    {
                        pendingTrackInfo = trackItem;

                        MetadataLoadTask.LoaderListener callback = new Radio250261_StatusCallback(this, trackItem);

                        MetadataLoadTask streamTask = new MetadataLoadTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {trackItem.url});
                        return;
                    }

                    showTrackInfo(trackItem, StreamInfo.empty());
                    return;
                }

                pendingTrackInfo = trackItem;

                TrackInfoListener callback = new Radio250261_TagCallback(this, trackItem);

                // Asset tracks are read from the APK. The path is the playlist's folder plus the
                // URL, or the URL alone when there is no folder: folder radio and URL a.mp3 give
                // radio/a.mp3.
                if (trackItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;

                    try
                    {
                        String path = trackItem.url;
                        String audioFolder = playlist.folder;
                        String fullPath = ((audioFolder != null) && !"".equals(audioFolder)) ? audioFolder + "/" + path : path;

                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fullPath)});
                        return;
                    }
                    catch (IOException ex)
                    {
                        // An asset that can't be opened ends the fetch; the no-tags callback is
                        // posted so the dialog flow still completes on the UI thread.
                        ex.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfo = null;

                        if (handler != null)
                        {
                            handler.post(new Radio250261_NoTagsCallback(this, trackItem));
                        }

                        return;
                    }
                }

                // Any other track is treated as remote, and its tags are fetched from the URL.
                StreamInfoTask remoteTask = new StreamInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {trackItem.url});
                return;
            }

            // Nothing pending, for example after a fetch ended while the dialog was kept, so the
            // progress dialog is removed on the next loop pass.
            if (handler != null)
            {
                handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                );
            }
        }
    }

    /**
     * Cancels any running fetch so its callback can't reach a destroyed activity, and drops the
     * service reference before the base teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Reads the player type, starts binding the playback service with a START intent unless a bind
     * already exists or is pending, and registers the three broadcast receivers with the app-local
     * broadcast manager. Each receiver is registered only when its field is null; onStop
     * unregisters and nulls them, so start and stop stay paired.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the same player type value as every play request from this
            // activity.
            intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps079.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps079.Radio250261.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Only has an effect if the service was already connected; otherwise onServiceConnected
        // refreshes the controls.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels cache
     * work, unbinds, unregisters every receiver and drops cached views so they are looked up again
     * after restart. Unbinding also covers a bind still pending, since bindService was called
     * either way.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio250261_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // The spinner must not survive into the stopped state; a later expansion turns it back on.
        hideRefreshAction();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * An expandable list is re-synced after the activity was stopped: an EXPANDED status triggers
     * a new expansion, while a SAVED status reloads the saved file.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus playlistStatus = Radio250261_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // Get playlist that was previously saved
                long maxAge = 1000L*60*60*24;   // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set before the base call; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position is written on every pause, so setupAdapter can restore it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and an action is
     * pending, it moves on to the storage permission stage. Otherwise the pending action is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SET_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingPosition != -1))
                {
                    requestSetAudio(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the controls and list, restores saved dialog and menu state, and reads the auto-play
     * request. It then either asks the playlist manager for the list or builds it straight from
     * resources. Finally it hooks volume keys, shows the ad slot, records the display rotation and
     * applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio250261_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = controlsStub.inflate();

            if (inflatedView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row size doesn't depend on adapter content, so RecyclerView can skip relayout when items
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1)
        {
            defaultTitleId = AppStrings.getDefaultTitleId(this);
        }

        boolean trackInfoRestored = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog that was open, or a fetch that was running, counts as restored track info;
            // this forces a zero maximum age on the playlist load below.
            trackInfoRestored = showingTrackInfo || (pendingTrackInfo != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown straight away, before any service broadcast arrives.
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Remember, audio service might not have started yet
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the manager is already loading, its broadcast will deliver the list, so no second
        // request is made; only the refresh flags and spinner are set up.
        if (!Radio250261_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio250261_track_types, R.array.Radio250261_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                long maxAge = 1000L * 60 * 60 * 24; // 24 hours

                if (showingTrackInfo || trackInfoRestored)
                {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // Lists that need no expansion are built right here from the four resource arrays
                // and bound immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio250261/radio_playlist_891700_57219_250261";

                expander = expander.fromResources(this, R.array.Radio250261_track_files, R.array.Radio250261_track_titles, R.array.Radio250261_track_descriptions, R.array.Radio250261_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();

                setupAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio250261_track_types, R.array.Radio250261_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio250261_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.show(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes the controls use the toolbar theme's colour until onToolbarSwatchReady supplies
        // one.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * -1 for the status bar colour means none was found, so the controls keep their background.
     * The text colour goes to applyToolbarColor, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int textColor)
    {
        if (statusBarColor != -1)
        {
            toolbarColor = statusBarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the action bar only when showShareAction is set, and removed otherwise.
     * The refresh item is kept only when refreshNeeded, and a spinner requested before the menu
     * existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareItem;

        if (showShareAction)
        {
            shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }


        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Handled items return true; the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            // This action always reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first, so the re-bound list returns to the same row
                // after expansion.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.share:
            {
                String text = "";

                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                        && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }

                        text = text + currentItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = (text.length() == 0)
                    ? getString(R.string.listening_to, AppStrings.getAppTitle(this, defaultTitleId)) : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // Both shuffle items leave handled false, so the base class also receives them
                // after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by requestSetAudio. On a grant, the stored
     * pendingPosition picks the track. Other codes go to the base class, and the pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsAudio(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsAudio(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsAudio(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Context menu items store the list position as the item id and the action as the group id.
     * Group 1 to 3 set a sound, 4 shares, 6 shows info, 11 to 13 download or cancel, 14 and 15
     * play, 16 pauses, 17 stops, 18 resets progress, and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        // An id of -1 carries no position, so the base class handles it.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        boolean logEvent = false;
        Intent intent;

        switch (groupId)
        {
            case 1:
            {
                if (canSetRingtone)
                {
                    // Writing system settings comes first; without it the user is sent to the
                    // settings screen, and requestSetAudio continues later from onActivityResult.
                    if (canWriteSettings())
                    {
                        requestSetAudio(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                }

                break;
            }

            case 2:
            {
                if (canSetNotification)
                {
                    if (canWriteSettings())
                    {
                        requestSetAudio(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                }

                break;
            }

            case 3:
            {
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                    {
                        requestSetAudio(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                }

                break;
            }

            case 4:
            {
                if (canShare)
                {
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0)
                            {
                                String title = AppStrings.getAppTitle(this, defaultTitleId);
                                text = getString(R.string.listening_to, title);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;
            }

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioItem.type.isLive();
                        // The progress dialog reads pendingTrackInfo in onPrepareDialog to start
                        // the fetch, so it must be set before showDialog.
                        pendingTrackInfo = audioItem;
                        showDialog(PROGRESS_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    // Only remote, non-live tracks can be downloaded; streams and local files are
                    // skipped without feedback.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLive())
                    {
                        // Each PendingIntent gets a new request code. With flags 0, an equal
                        // intent under the same code would reuse an existing PendingIntent and
                        // keep its old extras, such as a different track index.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps079.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 3);

                        if (list != null)
                        {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYLIST_ID", list.id);
                        }

                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio250261_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TITLE", title);
                        }

                        // The manager's load intent for this playlist file is wrapped in its own
                        // PendingIntent and attached to the play intent.
                        Intent loadIntent = Radio250261_PlaylistManager.createLoadIntent(this, "Radio250261_playlist.json");
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingPlay == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly with the play PendingIntent;
                        // otherwise a DOWNLOAD intent asks the cache service to start, with
                        // autoplay on and the same pending play.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.url, false, true, pendingPlay);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(downloadIntent);
                        }

                        logEvent = true;
                    }
                }

                break;
            }

            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            // Without a bound cache service, the same download is requested by
                            // intent with autoplay off.
                            audioCacheService.startDownload(audioItem.url);
                            return true;
                        }

                        intent = new Intent("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }

                break;
            }

            case 13:
            {
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }

                break;
            }

            case 14:
            case 15:
            {
                playTrackAt(position);
                logEvent = true;
                break;
            }

            case 16:
            {
                // Pause applies only to the row that is the current track of the list the service
                // is playing; any other row falls through.
                if ((audioService != null) && (playlist != null)
                    && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                break;
            }

            case 17:
            {
                if ((audioService != null) && (playlist != null)
                    && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                break;
            }

            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean reset = false;

                    // For the playing track, the service position resets too; otherwise only the
                    // stored cache progress, if the cache service is bound. The rows rebind only
                    // when something was actually reset.
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.urlAt(position), 0);
                        }

                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.urlAt(position), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.url);
                            return true;
                        }

                        intent = new Intent("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI", audioItem.url);
                        startService(intent);
                        return true;
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        if (logEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop are sent to the service, while
     * previous and next either go to the service or only move the local selection. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, the index falls back to 0.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TRACK_INDEX", index);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

                return;
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }
        else if (id == R.id.prev)
        {
            // When the service is on another list or unbound, previous and next only move this
            // list's selection and rebind the rows; nothing starts playing.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The cycle reads the stored preference rather than the playlist, so it continues
            // correctly even before a playlist is loaded.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));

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

    /**
     * Builds share text for one track: the title with any artist, album and year in brackets, then
     * the URL for remote tracks. For example, Song, A, B, 1999 gives "Song (A, B, 1999)", and a
     * year alone gives "Song (1999)". Without a title, the URL or nothing is used, and the result
     * is always wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String retval = "";

        if (item != null)
        {
            String trackName = item.title;

            if ((trackName != null) && (trackName.length() > 0))
            {
                StringBuilder builder;
                String artistString = item.artist;
                String albumName = item.album;
                String yearString = item.year;
                boolean foundArtist = false;
                boolean foundAlbum = false;
                boolean foundYear = false;

                if ((artistString != null) && (artistString.length() > 0))
                {
                    foundArtist = true;
                }

                if ((albumName != null) && (albumName.length() > 0))
                {
                    foundAlbum = true;
                }

                if ((yearString != null) && (yearString.length() > 0))
                {
                    foundYear = true;
                }

                if (foundArtist || foundAlbum || foundYear)
                {
                    String trackInfo = "";
                    trackInfo += trackName + " (";

                    if (foundArtist)
                    {
                        trackInfo += artistString;

                        if (foundAlbum)
                        {
                            trackInfo += ", ";
                            trackInfo += albumName;
                        }

                        if (foundYear)
                        {
                            builder = new StringBuilder();
                            builder.append(trackInfo);
                            builder.append(", ");
                            trackInfo = builder.append(yearString).toString();
                        }
                    }
                    else if (foundAlbum)
                    {
                        trackInfo += albumName;

                        if (foundYear)
                        {
                            builder = new StringBuilder();
                            builder.append(trackInfo);
                            builder.append(", ");
                            trackInfo = builder.append(yearString).toString();
                        }
                    }
                    else if (foundYear)
                    {
                        builder = new StringBuilder();
                        builder.append(trackInfo);
                        trackInfo = builder.append(yearString).toString();
                    }

                    trackInfo += ")";
                    trackName = trackInfo;
                }

                if (item.isRemote())
                {
                    // The space goes in only when text already precedes the URL; with a non-empty
                    // title, that is always the case.
                    trackName += (trackName.length() > 0) ? " " : "";
                    trackName += item.url;
                }

                retval = trackName;
            }
            else
            {
                String url = item.url;

                if ((url != null) && (url.length() > 0))
                {
                    retval = item.url;
                }
            }
        }

        return getString(R.string.listening_to, retval);
    }

    /**
     * Updates the seek bar and clock from the service position, then posts itself one second later
     * for as long as the service keeps playing. A position of -1 shows 0:00; the repeat stops on
     * its own once playback stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setTimeText(time);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        String time = TimeFormatter.format(position);
                        setTimeText(time);
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds a track's long-press menu: its group ids are the actions onContextItemSelected
     * switches on, and each item's id is the row position. The ringtone entry is offered only on
     * devices with a phone.
     */
    @Override
    public void onTrackMenuCreate(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    MenuItem trackInfoItem = menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (canSetRingtone)
                {
                    if (hasPhone())
                    {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (canSetNotification)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (canSetAlarm)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (canShare)
                {
                    MenuItem shareItem = menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Row taps play the tapped position immediately.
     */
    @Override
    public void onTrackSelected(int position)
    {
        // Ignore positions that don't refer to a track
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }
}
