/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by sending intents to a bound AudioService, while LocalBroadcastManager
 * receivers update the title, time and play/pause controls. Loading, expanding and saving go
 * through the Radio250260_PlaylistManager service, which is handed the playlist by a static setter
 * and reports back with broadcasts that PlaylistManagerReceiver turns into a new playlist, a
 * service sync and a list refresh. Track details come from a progress dialog whose preparation
 * starts a background info task; showTrackInfo then fills the fields and opens the info dialog.
 * Setting a track as ringtone, notification or alarm sound first checks the write-settings and
 * storage permissions, and parks the request in pendingPermissionType and pendingTrackIndex until
 * the grant comes back. onStart binds the service and registers the receivers, and onStop undoes
 * both and may save an expandable playlist.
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
 * Acts as click listener for the transport buttons and as the adapter's track-tap and context-menu
 * listener, which is why refreshList passes this activity to the PlaylistAdapter constructor.
 */
public class Radio250260 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Instance state
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate. Each value is written and read under
	 * the same constant, so a key renamed on only one side silently loses that value across
	 * recreation. GETTING_TRACK_INFO_KEY is written only while a lookup is pending.
	 */
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String REFRESH_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	// Dialog IDs
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * IDs for the managed showDialog, onCreateDialog and onPrepareDialog path. Preparing
	 * PROGRESS_DIALOG is what starts the track info lookup, and TRACK_INFO_DIALOG shows its
	 * result.
	 */
	private static final int PROGRESS_DIALOG = 3;

	// Context menu groups
	private static final int RINGTONE_MENU_GROUP = 1;
	/**
	 * Context menu group IDs. onTrackMenuCreate adds items with the track index as the item ID,
	 * and onContextItemSelected switches on the group to choose what to do with that index.
	 */
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int MORE_INFORMATION_MENU_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
	private static final int DOWNLOAD_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int LISTEN_MENU_GROUP = 14;
	private static final int PLAY_MENU_GROUP = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int REWIND_MENU_GROUP = 18;
	private static final int DELETE_MENU_GROUP = 19;

	// Permission request IDs
	private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 1;
	/**
	 * Each code is both the pending sound type and the request code given to requestPermissions,
	 * so onRequestPermissionsResult can tell which RingtoneManager type to set once storage access
	 * is granted.
	 */
	private static final int REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_SETTINGS_FOR_ALARM = 3;

	/**
	 * Request code for the system write-settings screen. It differs from the three sound codes,
	 * and onActivityResult acts only on this value before replaying the parked sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Stored in getAudioPrefs as enum names and read back with valueOf, so a stored string that is
	 * not a constant of the matching enum makes valueOf throw.
	 */
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Written to the activity's own getPreferences file rather than to the audio preferences.
	 * refreshList reads LIST_INDEX_KEY back to restore the scroll position.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYBACK_STATE_KEY = "playerState";

	/**
	 * Actions the playlist manager broadcasts. onStart registers PlaylistManagerReceiver for all
	 * five, and its onReceive compares against these same constants.
	 */
	private static final String PLAYLIST_LOADED_ACTION
			= "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED_ACTION
			= "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED_ACTION
			= "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION
			= "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_ACTION
			= "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.broadcast.ERROR";

	private static boolean defaultEnabled = true;

	/**
	 * Shared by every instance; isParentReachable delegates to it with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. It stays null until a bind
	 * completes, which is why nearly every playback path checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Null unless cacheServiceConnection has connected. The download and delete handlers fall back
	 * to sending intents to AudioCacheService when it is null, while cancel and rewind simply skip
	 * the cache call.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a sync started for this screen does not keep running
	 * after it stops.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Layout of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	// Track info
	int trackInfoScrollY;
	/**
	 * Text for the info dialog. fillTrackInfo writes it and onPrepareDialog reads it, and the
	 * bundle carries it across recreation so a restored dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG), cleared by
	 * showTrackInfo or a cancel, and saved in the bundle so it survives recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * When this equals a live track's URL, onPrepareDialog skips the metadata fetch and shows
	 * empty stream info instead. Restored from the bundle in onCreate.
	 */
	volatile String lastBadHtml;

	// Session state
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start that was not launched from a notification. Whichever of
	 * refreshList or onServiceConnected first sees both a playlist and a service acts on it and
	 * clears it.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;

	/**
	 * handlers call getAdapter() on this without a null check, so it must be set in onCreate
	 * before any of them can run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only while the options menu keeps the refresh item, that is while needRefreshAction
	 * is true. showRefreshAction swaps its action view for a progress layout.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a spinner was asked for before the menu existed, so that onCreateOptionsMenu
	 * can show it later. It is also saved in the bundle.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh item stays in the options menu. It is set when the resource playlist
	 * needs expansion.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open. Its OK button or a cancel clears it, and it is saved so
	 * that onPrepareDialog refills a restored dialog.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this screen shows. PlaylistManagerReceiver replaces it on load or expand, and
	 * onServiceConnected replaces it when the service already holds the same list, so that
	 * activity and service share one instance.
	 */
	private Playlist playlist;
	private CacheController cacheController;

	/**
	 * Looked up only by the Stopped broadcast case and cleared in onStop. While it is null,
	 * progressUpdater and POSITION_CHANGED update only the time text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means the title id has not been read yet.
	 */
	int defaultTitleId = -1;

	// Permission pending actions
	private int pendingPermissionType = -1;
	/**
	 * Paired with pendingPermissionType. Both hold -1 when no sound request is parked and are
	 * reset together on every exit path, since onActivityResult replays only when both differ from
	 * -1.
	 */
	private int pendingTrackIndex = -1;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused by showToast, so a new message replaces the text of the toast already showing rather
	 * than queuing another one.
	 */
	private Toast toast = null;

	// Theme/colors
	private int controlColor = -536870913;
	private int controlTintColor = -536870913;

	/**
	 * serviceBindRequested is set when bindService is called and serviceBound when the connection
	 * reports in. The first keeps onStart from binding twice and lets onStop unbind even before
	 * the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Each flag gates both the item added in onTrackMenuCreate and its handling in
	 * onContextItemSelected, so the flag must be true for either to take effect.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is kept as an always-shown icon or
	 * removed.
	 */
	private boolean shareMenuVisible = false;
	/**
	 * Flipped on each blinkTask run, so successive runs alternate the time view between visible
	 * and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created during construction on the main thread, so the UI work posted by showTrackInfo and
	 * onPrepareDialog runs on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	// Pending operations
	private int autoPlayTrack = -1;

	/**
	 * Bound in onStart and, after a lost bind, in playTrack. On connect it adopts or pushes the
	 * playlist so that activity and service agree, then starts any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// The title, time and buttons are brought up to date first, since the service may
			// already be playing this list when the bind completes.
			updatePlaybackUi();

			// When the service is paused on this list, the time display stops blinking.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTask != null) { blinkTask.stop(); }
			}

			// Three cases. If the service has no list, it takes this one without autoplay. If it
			// holds the same list, the activity adopts the service's instance and repoints the
			// adapter, so both sides share one object. If it holds another list, that list is left
			// alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameList(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter;
					adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
				}

				// A track index from the launching intent takes precedence over the
				// start-of-session autoplay. Both are cleared afterwards so a later reconnect does
				// not replay them.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					// As in refreshList, a list that is playing is not interrupted.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()))) { playTrack(0); }
					autoPlayOnStart = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override public void onServiceDisconnected(ComponentName arg0)
		{ serviceBound = false; }
	};

	/**
	 * On connect it switches the cache service to the shared audio_cache.dat name first, and then
	 * passes the per-screen Radio250260_cache.dat name to mergeAndDelete. On disconnect the cache
	 * controller is dropped as well.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio250260_cache.dat");
		}

		@Override public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheController = null;
		}
	};

	/**
	 * Each run flips the time view's visibility. start() and stop() are called from the state
	 * broadcasts and from the paused checks after a connect or load.
	 */
	private BlinkHandler blinkTask = new BlinkHandler(new Runnable()
	{
		@Override public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time once, then reposts itself every 1000 ms while the service
	 * reports playing, so it stops by itself after a pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) { return; }

			if (seekBar != null)
			{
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

				if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
			}
			else
			{
				int position = audioService.getPosition();
				if (position != -1) { setTimeText(TimeFormatter.format(position)); }
				else { setTimeText("0:00"); }

				// This branch relies on currentTimeView being set, which holds because
				// updatePlaybackUi posts the updater only when the view is non-null, and
				// setTimeText looks it up first.
				if (audioService.isPlaying()) { currentTimeView.postDelayed(progressUpdater, 1000); }
			}
		}
	};

	/**
	 * Builds the share text. With a title it returns the title followed by a parenthesised list of
	 * whichever of album, artist and year are present, then the URL for remote items. Without a
	 * title it returns the URL alone. The result is always wrapped by R.string.listening_to, so
	 * the share handler's empty check applies to the formatted string.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					// For title "Song", no album, artist "Band" and year "1999" this yields "Song
					// (Band, 1999)". With only a year it yields "Song (1999)".
					description = title + " (";

					if (hasAlbum)
					{
						description += album;

						if (hasArtist) { description += ", " + artist; }
						if (hasYear) { description += ", " + year; }
					}
					else if (hasArtist)
					{
						description += artist;
						if (hasYear) { description += ", " + year; }
					}
					else if (hasYear)
					{
						description += year;
					}

					description += ")";
				}
				else
				{
					description = title;
				}

				// Remote items get their URL appended after a single space.
				if (item.isRemote())
				{
					if (description.length() > 0) { description += " "; }
					description += item.url;
				}
			}
			else
			{
				// An untitled item falls back to its URL; when that is empty too, description
				// stays "".
				String uri = item.url;
				if (uri != null && uri.length() > 0)
				{
					description = item.url;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Called once write-settings access is known, but it still needs WRITE_EXTERNAL_STORAGE.
	 * Without that permission the request is parked, and either a rationale dialog or the system
	 * prompt follows, using the type code as request code so that onRequestPermissionsResult can
	 * resume. With the permission, the type code picks the RingtoneManager type and the parked
	 * values are cleared.
	 */
	private void setAsSound(int typeCode, int index)
	{
		pendingPermissionType = typeCode;
		pendingTrackIndex = index;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission
				(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType is read when the button is clicked, so it
								// still holds typeCode unless another request has replaced it in
								// the meantime.
								ActivityCompat.requestPermissions(Radio250260.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Declining, or any other button, drops the parked request.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener
						= new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Radio250260.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeCode);
			}

			return;
		}

		switch (typeCode)
		{
			case REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
			{
				startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION:
			{
				startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case REQUEST_WRITE_SETTINGS_FOR_ALARM:
			{
				startSetRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		// Cleared after a direct start. An unknown type code starts nothing but still clears the
		// parked values.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
	 * milliseconds; onCreate passes 0 while the info dialog is involved and 86400000 (24 hours)
	 * otherwise. The answer arrives as a LOADED or NOT_LOADED broadcast, and NOT_LOADED makes the
	 * receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.action.LOAD", null,
				this, Radio250260_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME",
				"Radio250260_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called when an info lookup finishes. It clears the task and pending item at once, then, on
	 * the handler's thread, closes the progress dialog, fills the fields, resets the scroll and
	 * opens the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		infoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override public void run()
				{
					removeDialog(PROGRESS_DIALOG);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastHtml(item.url);
				}
			});
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which may be a
	 * different object. It then stores the name so that getShuffleMode and later expansions reuse
	 * it. commit() writes synchronously on the calling thread.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null) { playlist.shuffleMode = mode; }

		Playlist servicePlaylist = null;
		if (audioService != null) { servicePlaylist = audioService.getPlaylist(); }
		if (servicePlaylist != null) { servicePlaylist.shuffleMode = mode; }

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) { showToast(toastMessage); }
	}

	/**
	 * Same shape as setShuffleMode, except that the service gets the mode through setRepeatMode
	 * rather than through a field on its playlist. The stored name is what the repeat indicator
	 * cycles from.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null) { audioService.setRepeatMode(mode); }
		if (playlist != null) { playlist.repeatMode = mode; }

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) { showToast(toastMessage); }
	}

	/**
	 * With real stream info, compared by identity against StreamInfo.empty(), the title gains the
	 * stream title after a blank line and a five-line block is built: status, current and unique
	 * listeners, peak, max and bitrate. Otherwise only the item title is used. Artist, album and
	 * year are always blanked, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcastText;
		if (info != null && info != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getStreamTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							info.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							info.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							info.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument. The cancel
	 * listener handles the dialog being cancelled instead of answered.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause is shown only when the service is playing this screen's list. For any other list, play
	 * stays visible even if audio is running.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playingThis = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) { playButton.setVisibility(playingThis ? View.GONE : View.VISIBLE); }

		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setVisibility(playingThis ? View.VISIBLE : View.GONE); }
	}

	/**
	 * Returns false when the cache service is not connected or the name is empty. Otherwise it
	 * checks for the file at the path the cache service builds. CacheSyncTask calls this from its
	 * background thread.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL always yields false.
	 */
	private boolean isDifferentFromLastHtml(String uri)
	{ return uri != null && !uri.equals(lastBadHtml); }

	/**
	 * Used when Settings.System.canWrite is false. It parks the request, explains why access is
	 * needed, and on OK opens the system write-settings page for this package. onActivityResult
	 * then checks again and replays the request through setAsSound.
	 */
	private void requestWriteSettingsFor(final int type, int index)
	{
		pendingPermissionType = type;
		pendingTrackIndex = index;

		// Must be the same flag (REQUEST_WRITE_SETTINGS) that is tested in onActivityResult
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps079"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener
				= new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Hands a freshly loaded or expanded list to the service while keeping its playing track
	 * selected. If the service's list matches the current one, no index is remapped; if the
	 * service holds an unrelated list, nothing changes. Otherwise the current index is carried
	 * over, and the new list also inherits the service's playback state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null) { return; }

		Playlist playbackPlaylist = audioService.getPlaylist();
		if (playbackPlaylist != null)
		{

			if (!playbackPlaylist.matches(playlist))
			{
				if (!playbackPlaylist.isSameList(newPlaylist)) { return; }

				// Keep the playing track selected in the new list
				int index = playbackPlaylist.getCurrentIndex();
				// For example, if service index 4 still holds the playing item, index 4 is kept.
				// If it no longer does, the playing item is searched in the new list, first as an
				// item and then by URL.
				if (index == -1 ||
						!AudioItem.isSameTrack(playbackPlaylist.getItem(index),
								audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
						{
							index = newPlaylist.indexOfUrl(currentItem.url);
						}
					}
					else { index = -1; }
				}

				// An item that is not found leaves -1, which fails isValidIndex, so the new list
				// keeps its own index.
				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}

			// Copied whenever the service already has a list, including when that list matches the
			// current one.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * A null or empty message shows nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no palette color. In that case the toolbar theme's primary color is used, or
	 * controlColor is kept when no theme resolves. The tint becomes the theme's secondary color,
	 * with controlColor as the fallback. controlColor is then applied to the play, pause and stop
	 * icons and to the title and time text.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
				controlColor = color;
			}
		}
		else
		{
			controlColor = color;
		}

		controlTintColor = controlColor;

		int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			controlTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), controlColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) { playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN); }
		ImageView playingImage = (ImageView)findViewById(R.id.pause);
		if (playingImage != null) { playingImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN); }
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) { titleText.setTextColor(controlColor); }
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) { timeText.setTextColor(controlColor); }
		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null) { stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN); }
	}

	/**
	 * Runs only after the permission checks. It refuses with a long toast when storage is not
	 * mounted, when there is no playlist or item, when the item is a live stream, or when a
	 * ringtone is asked for on a device without telephony. Otherwise SetRingtoneService receives
	 * the item, the playlist folder and the type.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType)
	{
		Context context = this;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					// A live stream cannot become a sound file; the toast names the sound type
					// through getSoundTypeName.
					if (item.type.isLive())
					{
						String typeName = getSoundTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(context, SetRingtoneService.class);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);

						startService(intent);
					}
				}
				else
				{
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeName = getSoundTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view once and caches it; when the view is missing the call does nothing.
	 */
	private void setTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) { currentTimeView.setText(text); }
	}

	/**
	 * Selects the index first. Then, if the adapter has an item there and the service is known, it
	 * hands the list to the service and starts the play intent with that index. Without an item or
	 * a service, only the selection changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) { playlist.setCurrentIndex(index); }

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so that updatePlaybackUi, which sets the title only while this is null,
			// shows the new now-playing text.
			trackTitleView = null;

			// After a lost bind, the play intent doubles as the bind intent, and
			// onServiceConnected refreshes the UI once the connection arrives.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * statusText is recorded even when no view exists, because it is saved in the bundle and
	 * compared with R.string.no_track by the Stopped and now-playing handling.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int stringId = 0;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				stringId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(stringId);
	}

	/**
	 * Lower-cases the fixed base "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		String eventName = "Radio";
		return eventName.toLowerCase() + "_event";
	}

	/**
	 * Hands the manager an empty template through the static setCurrentPlaylist, then starts
	 * expansion from the resource arrays. The refresh action shows its progress until an EXPANDED
	 * or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio250260_PlaylistManager.class);

		// Repeat starts OFF in this template. Once EXPANDED arrives, PlaylistManagerReceiver
		// overwrites both modes from the stored preferences.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio250260/radio_playlist_891700_57219_250260";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
		Radio250260_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio250260_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio250260_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio250260_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio250260_track_types);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME",
				"Radio250260_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Sets the adapter on the first call and repoints it afterwards, then restores the saved
	 * scroll position. When both the list and the service exist, it acts on any pending autoplay.
	 * Without the service nothing is consumed, so onServiceConnected can handle it later.
	 */
	private void refreshList()
	{
		if (recyclerView == null) { return; }
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio250260));
		}
		else
		{
			PlaylistAdapter adapter;
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) { adapter.setPlaylist(playlist); }
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThis = playlist.isSameList(audioService.getPlaylist());

				// Pending autoplay starts only if the service is stopped, or is paused on
				// a different list. That way it never overrides a paused or playing state the user
				// left on this list.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
				{
					playTrack(autoPlayTrack);
				}

				// Cleared whether or not playback started, so an autoplay refused here is not
				// tried again later.
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean playingThis = playlist.isSameList(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * A named preference file, separate from the activity's getPreferences file, that holds the
	 * shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.E.L.I.lab.dev3939.andapps079.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Precedence is the stored preference, then this list's mode, then the service's mode, then
	 * SEQUENTIAL. valueOf never returns null, so mode is null only when nothing is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String stored = getAudioPrefs().getString(SHUFFLE_MODE_KEY, null);
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null)
		{
			if (playlist != null) { return playlist.shuffleMode; }
			if (audioService != null) { return audioService.getShuffleMode(); }
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Records the first fully visible row for refreshList, along with the list's playback state
	 * and current index. It is called from onPause and before a manual refresh, so a rebuilt list
	 * reopens at the same scroll position.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null) { return; }

		// -1 means no row is fully visible, for example an empty list; the position is stored as
		// 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) { listIndex = 0; }

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(LIST_INDEX_KEY, listIndex);
				if (playlist != null)
				{
					editor.putString(PLAYBACK_STATE_KEY, playlist.playbackState.name());
					editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service holds the same list as this screen, in any playback state; most
	 * service-driven UI updates are gated on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime write-settings check, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as phone-capable. Only a device reporting PHONE_TYPE_NONE
	 * hides the ringtone item and refuses ringtones.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item for a progress view when the menu exists. Otherwise it sets
	 * refreshInProgress so that onCreateOptionsMenu shows the progress later.
	 */
	private void showRefreshAction()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
			pending = false;
		}
		else
		{
			pending = true;
		}

		refreshInProgress = pending;
	}

	/**
	 * Restores the plain refresh item and clears any deferred request for a spinner.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshInProgress = false;
	}

	/**
	 * Acts only when the service holds this list. It shows the position or "0:00", starts the
	 * one-second updater while playing, and syncs the play and pause buttons.
	 */
	private void updatePlaybackUi()
	{
		if (audioService == null || !isPlayingThisPlaylist()) { return; }

		if (audioService.hasCurrentTrack())
		{
			// The title is taken from the service only while no title view is cached, so a title
			// already set by broadcasts is kept.
			if (trackTitleView == null) { setTrackTitle(audioService.getNowPlayingText()); }

			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

			if (audioService.isPlaying() && currentTimeView != null)
			{
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Asks the manager to write the current list to the JSON file; the answer comes back as a
	 * SAVED or ERROR broadcast.
	 */
	private void savePlaylist()
	{
		final Context context = this;
		final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.action.SAVE", null,
				context, Radio250260_PlaylistManager.class);

		intent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME",
				"Radio250260_playlist.json");

		// The manager takes the list from this static slot, so it has to be set before
		// startService.
		Radio250260_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions from the adapter are ignored; any other position plays straight away.
	 */
	@Override
	public void onTrackSelected(int position)
	{
		if (position < 0) { return; }

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Item IDs carry the track index so that onContextItemSelected can act on it. The info item is
	 * added only when an item exists at that index. Each sound or share item needs its flag, and
	 * the ringtone item also needs telephony.
	 */
	@Override
	public void onTrackMenuCreate(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index)) { return; }

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MORE_INFORMATION_MENU_GROUP, index, 0,
					R.string.audio_context_menu_track_info);
		}
		else
			{ menu.setHeaderTitle(R.string.audio_context_menu_title); }

		if (ringtoneEnabled && isPhoneCapable())
		{
			menu.add(RINGTONE_MENU_GROUP, index, 0,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundEnabled)
		{
			menu.add(NOTIFICATION_MENU_GROUP, index, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundEnabled)
		{
			menu.add(ALARM_MENU_GROUP, index, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
			{ menu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share); }
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio250260_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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
		return parentResolver.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The item ID is the track index, and -1 marks an item this screen did not add. Every handled
	 * group returns true even when its guard fails, so the event is consumed either way.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1) { return super.onContextItemSelected(item); }

		switch (item.getGroupId())
		{
			case MORE_INFORMATION_MENU_GROUP:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLive();

						pendingTrackInfoItem = audioItem;
						// The lookup itself starts in onPrepareDialog for PROGRESS_DIALOG, which
						// reads pendingTrackInfoItem, so the item must be set before showDialog.
						showDialog(PROGRESS_DIALOG);
					}
				}

				return true;
			}

			case RINGTONE_MENU_GROUP:
			{
				if (ringtoneEnabled)
				{
					// With write-settings access, the storage check follows at once. Without it,
					// the user is sent to system settings first, and onActivityResult resumes the
					// request.
					if (canWriteSettings())
					{
						setAsSound(REQUEST_WRITE_SETTINGS_FOR_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsFor(REQUEST_WRITE_SETTINGS_FOR_RINGTONE, index);
					}
				}

				return true;
			}

			case NOTIFICATION_MENU_GROUP:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						setAsSound(REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION, index);
					}
					else
					{
						requestWriteSettingsFor(REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION, index);
					}
				}

				return true;
			}

			case ALARM_MENU_GROUP:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						setAsSound(REQUEST_WRITE_SETTINGS_FOR_ALARM, index);
					}
					else
					{
						requestWriteSettingsFor(REQUEST_WRITE_SETTINGS_FOR_ALARM, index);
					}
				}

				return true;
			}

			case SHARE_MENU_GROUP:
			{
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String trackDescription = describeTrack(audioItem);
							// The fallback text names the app, using the title ID read in
							// onCreate.
							if (trackDescription.length() == 0)
							{
								String toListenTo = AppStrings.getAppTitle(this, defaultTitleId);
								trackDescription = getString(R.string.listening_to, toListenTo);
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
						}
						else
						{
							String message = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				return true;
			}

			case DOWNLOAD_AND_PLAY_MENU_GROUP:
			{
				AudioItem audioItem = null;
				if (playlist != null) { audioItem = playlist.getItem(index); }

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
				{
					// Distinct request codes keep this PendingIntent, and the reload one below,
					// from matching an existing PendingIntent for the same service. With flags 0
					// such a match would be returned with its old extras.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;

					// The play intent carries everything needed to play without this activity: the
					// index, player type, playlist ID, manager action prefix, an optional title,
					// and a PendingIntent that reloads the saved playlist.
					Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps079.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYLIST_MANAGER_PREFIX",
							Radio250260_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TITLE", title);
					}

					Intent loadIntent = Radio250260_PlaylistManager.createLoadIntent(this,
							"Radio250260_playlist.json");
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					// A null PendingIntent is reported as failure to start the audio service, and
					// the download is not started.
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}

					// A connected cache service is called directly. Otherwise the same request
					// goes out as a DOWNLOAD intent with AUTOPLAY set to true.
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.url, false, true, autoplayIntent);
					}
					else
					{
						Intent downloadIntent
								= new Intent("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI", audioItem.url);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY_INTENT",
								autoplayIntent);

						startService(downloadIntent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

				return true;
			}

			case DOWNLOAD_MENU_GROUP:
			{
				AudioItem audioItem = null;
				if (playlist != null) { audioItem = playlist.getItem(index); }

				// Live streams and items that are not downloadable are ignored.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
				{
					if (audioCacheService != null)
						{ audioCacheService.startDownload(audioItem.url); }
					else
					{
						Context context = getApplicationContext();
						Intent downloadIntent
								= new Intent("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.DOWNLOAD", null,
								context, AudioCacheService.class);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI", audioItem.url);
						downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY", false);

						startService(downloadIntent);
					}
				}

				return true;
			}

			case CANCEL_DOWNLOAD_MENU_GROUP:
			{
				// Cancelling needs a connected cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
					}
				}

				return true;
			}

			case LISTEN_MENU_GROUP:
			case PLAY_MENU_GROUP:
			{
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				return true;
			}

			case PAUSE_MENU_GROUP:
			{
				// Pause and stop act only on the row the service is currently on within this list;
				// other rows do nothing.
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}

				return true;
			}

			case STOP_MENU_GROUP:
			{
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}

				return true;
			}

			case REWIND_MENU_GROUP:
			{
				// For the current track of this list, the service resets its position and the
				// cache progress is zeroed. For any other track only the stored cache progress is
				// zeroed, which needs the cache service. The list redraws only when something
				// changed.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.urlAt(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.urlAt(index), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) { adapter.notifyDataSetChanged(); }
					}
				}

				return true;
			}

			case DELETE_MENU_GROUP:
			{
				// Deletion goes directly to a connected cache service, or as a DELETE intent when
				// it is not connected.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(audioItem.url);
						}
						else
						{
							Intent deleteIntent
									= new Intent("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}

				return true;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Back from the write-settings screen. If access is now granted and a request is parked,
	 * setAsSound continues with the storage check. If access is still missing, the parked request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
						{ setAsSound(pendingPermissionType, pendingTrackIndex); }
				}
				else
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play pushes this list to the service and plays its current index. Pause and stop go to the
	 * service whatever list it holds.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) { return; }
		int viewId = v.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Context context = this;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						context, audioService.getClass());

				int trackIndex = 0;
				if (playlist != null) { trackIndex = playlist.getCurrentIndex(); }
				intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 3);

				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService == null) { return; }

			Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
			startService(intent);
		}
		else if (viewId == R.id.prev)
		{
			// Prev and next move the service when it holds this list. Otherwise they only move
			// this list's selection and redraw it, without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
				else
				{
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceType.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
				else
				{
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles from the effective mode that getShuffleMode resolves, not only from the
			// stored value.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode
						(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode
						(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Starting from the stored name, or OFF when none is stored, repeat cycles OFF to
			// ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString(REPEAT_MODE_KEY, "OFF"));

			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode
							(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode
							(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode
							(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Builds the controls, the list and the restored state, then gets a playlist in one of three
	 * ways. If the manager is idle and the resources need expansion, it loads the saved JSON,
	 * which may fall through to expanding. If no expansion is needed, it builds the list directly
	 * from resources. If the manager is busy, it waits for its broadcast and only restores the
	 * refresh state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio250260_activity_title);

		// With View.NO_ID, the inflated root keeps the ID from its own layout instead of taking
		// the stub's.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) { musicControls.setVisibility(View.GONE); }
		}

		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) { playButton.setOnClickListener(this); }

		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }

		if (stopButton == null) { stopButton = (ImageButton)findViewById(R.id.stop); }
		if (stopButton != null) { stopButton.setOnClickListener(this); }

		// audio_main must contain this view: it is used without a null check here and in later
		// handlers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The title id is read only once, while it still holds the -1 default.
		if (defaultTitleId == -1) { defaultTitleId = AppStrings.getDefaultTitleId(this); }

		boolean getTrackInfo = false;
		// Restores the info dialog fields, the title and the refresh flags. The playlist is not
		// part of the bundle and comes from the manager or from resources below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);
			getTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);

			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackInfoItem != null) { getTrackInfo = true; }

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) { setTrackTitle(statusText); }

			refreshInProgress = savedInstanceState.getBoolean(REFRESH_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack picks a row to play once both the service and the list are ready.
			// fromNotification suppresses the default play-from-the-top.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A recreation with saved state never autoplays from the top, and neither does a launch
		// from a notification.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		if (!Radio250260_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.needsExpansion(this,
					R.array.Radio250260_track_types, R.array.Radio250260_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours. While the info dialog is showing or its data is being
				// fetched, a maximum age of 0 is passed instead.
				long playlistMaxAge = (!showingTrackInfo && !getTrackInfo) ? 86400000L : 0L;
				loadPlaylist(playlistMaxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio250260/radio_playlist_891700_57219_250260";
				// fromResources returns the expander to use, so its result replaces the local
				// variable before the modes are set.
				expander = expander.fromResources(this, R.array.Radio250260_track_files,
						R.array.Radio250260_track_titles,
						R.array.Radio250260_track_descriptions,
						R.array.Radio250260_track_types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.className = getClass().getName();

				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.needsExpansion(this,
						R.array.Radio250260_track_types, R.array.Radio250260_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner is shown again only when the busy manager is expanding, not when it is
			// loading or saving.
			if(Radio250260_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) { lastRotation = display.getRotation(); }

		// -1 selects the theme's primary color until onToolbarSwatchReady supplies a palette
		// color.
		applyThemeColor(-1);
	}

	/**
	 * Creates each managed dialog once; the content is filled in onPrepareDialog, which runs on
	 * every showDialog. The inflated info layout is kept in trackInfoView for that purpose.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(this);

				dialog = builder
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}

			case PROGRESS_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops only a running lookup and removes the dialog, so the next
				// showDialog creates a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface
						.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only while the refresh action applies. A progress requested
		// earlier is shown here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) { showRefreshAction(); }
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handled items return true. The shuffle items apply their mode but still return false, so the
	 * base class also receives them, as it does unknown items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();

		boolean result = true;
		switch (id)
		{
			case R.id.goto_current_track:
			{
				String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();

				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before the list is rebuilt, so that refreshList can
				// restore it.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case R.id.share:
			{
				String itemTitle = "";
				// The now-playing text is used unless it is empty or the no-track placeholder; a
				// remote current item adds its URL.
				if (audioService != null
					&& audioService.hasCurrentTrack())
				{
					// Try to share the track that's actually playing, if there is one.
					itemTitle = audioService.getNowPlayingText();
					if (itemTitle != null && itemTitle.length() > 0
					&& !itemTitle.equals(getString(R.string.no_track)))
					{
						itemTitle = getString(R.string.listening_to, itemTitle);
					}
					else
					{
						itemTitle = "";
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (itemTitle.length() > 0) { itemTitle += " "; }
						itemTitle += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Otherwise, try to share the current track.
					itemTitle = describeTrack(playlist.getCurrentItem());
				}

				// When neither source produced text, the app title is shared instead.
				if (itemTitle.length() == 0)
				{
					String toListenTo = AppStrings.getAppTitle(this, defaultTitleId);
					itemTitle = getString(R.string.listening_to, toListenTo);
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, itemTitle);

				startActivity(intent);

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				}
				else
				{
					result = false;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				}
				else
				{
					result = false;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				}
				else
				{
					result = false;
				}

				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				result = false;

				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				result = false;

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			default:
			{
				result = false;
				break;
			}
		}

		if (!result) { result = super.onOptionsItemSelected(menuItem); }

		return result;
	}

	/**
	 * Saves scroll position, playback state and index every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it copies the stored fields into the view and
	 * hides each optional section whose text is empty. For the progress dialog it starts the
	 * lookup for pendingTrackInfoItem, or closes itself when there is none.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				if (!showingTrackInfo || trackInfoView == null) { break; }

				TextView textView = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String title = trackInfoTitle;
					if (title == null || title.length() == 0)
					{
						title = getString(R.string.track_has_no_title);
					}

					textView.setText(title);
				}

				View headerView
						= trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null) { headerView.setVisibility(View.GONE); }
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null) { headerView.setVisibility(View.GONE); }
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null) { headerView.setVisibility(View.GONE); }
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null) { headerView.setVisibility(View.GONE); }
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after layout has measured the new
							// description. An immediate scroll would be limited by the old content
							// height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headerView != null) { headerView.setVisibility(View.GONE); }
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				break;
			}

			case PROGRESS_DIALOG:
			{
				final AudioItem trackInfoItem = pendingTrackInfoItem;
				if (trackInfoItem == null)
				{
					// Removal is posted, so it happens after the current showDialog call has
					// returned.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override public void run()
							{
								removeDialog(PROGRESS_DIALOG);
							}
						});
					}

					break;
				}

				// Live streams use the metadata loader unless their URL equals lastBadHtml; in
				// that case the info dialog opens at once with empty stream info.
				if (trackInfoItem.type.isLive())
				{
					if (isDifferentFromLastHtml(trackInfoItem.url))
					{
						pendingTrackInfoItem = trackInfoItem;

						MetadataLoadTask.LoaderListener infoListener = new Radio250260_StatusCallback(this, trackInfoItem);

						MetadataLoadTask task = new MetadataLoadTask(infoListener);
						infoTask = task;
						task.execute(trackInfoItem.url);
					}
					else
					{
						showTrackInfo(trackInfoItem, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = trackInfoItem;

					TrackInfoListener infoListener = new Radio250260_TagCallback(this, trackInfoItem);

					// Bundled assets are opened relative to the playlist folder when one is set;
					// for example folder "radio" and file "a.mp3" open "radio/a.mp3". An
					// IOException clears the lookup and posts the no-tags callback instead.
					if (trackInfoItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(infoListener);
						infoTask = task;

						try
						{
							String assetFile = trackInfoItem.url;
							String audioFolder = playlist.folder;
							if (audioFolder != null && !"".equals(audioFolder))
								{ assetFile = audioFolder + "/" + assetFile; }
							task.execute(getAssets().openFd(assetFile));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Radio250260_NoTagsCallback(this, trackInfoItem));
							}
						}
					}
					else
					{
						// All other tracks go to StreamInfoTask with their URL.
						StreamInfoTask task = new StreamInfoTask(infoListener);
						infoTask = task;
						task.execute(trackInfoItem.url);
					}
				}

				break;
			}

			default:
			{
				break;
			}
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type set in setAsSound. On a grant, the parked index is set as
	 * that type. Whatever the outcome, the parked request is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
									String permissions[],
									int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{ startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); }

				break;
			}

			case REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{ startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); }

				break;
			}

			case REQUEST_WRITE_SETTINGS_FOR_ALARM:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{ startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM); }

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On returning from the background, an expandable list is brought up to date: an EXPANDED
	 * status expands again, a SAVED status reloads with a 24-hour maximum age, and any other
	 * status changes nothing.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus status = Radio250260_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Mirrors the restore in onCreate. The scroll offset is read from the live view only while the
	 * info dialog is showing; otherwise the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable
					(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		}

		savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);

		savedInstanceState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);
		// The offset is refreshed from the view, not from the field, because the user may have
		// scrolled since the dialog opened.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		savedInstanceState.putBoolean(REFRESH_PROGRESS_KEY, refreshInProgress);
		savedInstanceState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
		savedInstanceState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds at most once per start, guarded by both flags, using BIND_AUTO_CREATE so the service
	 * is created if needed. Each receiver is registered only if onStop cleared it. Finally the UI
	 * is updated from whatever service is already known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		boolean bindService = !serviceBound && !serviceBindRequested;
		if (bindService)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps079.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps079.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps079.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				{ localBroadcastManager.registerReceiver(audioServiceReceiver, filter); }
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				{ localBroadcastManager.registerReceiver(setRingtoneReceiver, filter); }
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
			filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
			filter.addAction(PLAYLIST_SAVED_ACTION);
			filter.addAction(PLAYLIST_EXPANDED_ACTION);
			filter.addAction(PLAYLIST_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				{ localBroadcastManager.registerReceiver(playlistManagerReceiver, filter); }
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is busy saving or expanding, cancels the cache
	 * sync, unbinds, unregisters all three receivers and hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Radio250260_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceBindRequested alone is enough to unbind, which covers a bind that has not
		// connected yet.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again, and so updatePlaybackUi sets the
		// title again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * -1 means no swatch, and the control bar keeps its background. applyThemeColor then works
	 * from darkVibrantColor and falls back to the theme when that is -1 too.
	 */
	@Override protected void onToolbarSwatchReady(int swatchColor, int darkVibrantColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) { controls.setBackgroundColor(toolbarColor); }
		}

		applyThemeColor(darkVibrantColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Turns manager broadcasts into state. LOADED and EXPANDED adopt the manager's playlist,
	 * reapply the stored modes, sync the service and refresh the list. NOT_LOADED starts an
	 * expansion, and an ERROR carrying ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (PLAYLIST_LOADED_ACTION.equals(action))
			{
				// Captured before playlist is replaced. It is true when the service has no list or
				// holds the old one, and in that case the new list is pushed to the service below.
				boolean playingThisBeforeExpanding =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameList(playlist));

				// After every load or expand, repeat mode is set from the stored mode (OFF when none
				// is stored) and shuffle mode from getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString(REPEAT_MODE_KEY, "OFF"));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Radio250260_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null)
				{
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					savePlaylist();

					if(playingThisBeforeExpanding)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTask != null) { blinkTask.stop(); }
					}
				}
			}
			else if (PLAYLIST_NOT_LOADED_ACTION.equals(action))
			{
				// There was nothing saved to load, so the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if (PLAYLIST_EXPANDED_ACTION.equals(action))
			{
				boolean playingThisBeforeExpanding =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameList(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString(REPEAT_MODE_KEY, "OFF"));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Radio250260_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null)
				{
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if(playingThisBeforeExpanding)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden whether or not the manager produced a playlist.
				hideRefreshAction();
			}
			else if (PLAYLIST_SAVED_ACTION.equals(action))
			{

			}
			else if (PLAYLIST_ERROR_ACTION.equals(action))
			{
				String statusValue =
						intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.STATUS");

				if (statusValue != null)
				{
					// statusValue must name a PlaylistStatus constant, otherwise valueOf throws.
					// Only an expand error changes the UI, by hiding the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							hideRefreshAction();

							break;
						}

						default:
						{
							break;
						}
					}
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

	/**
	 * State changes drive the buttons, the blinking and the time display. Position and text
	 * broadcasts update the seek bar, time and title, and errors replace the title with the
	 * message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored while the service holds another list, so the controls follow
			// only this screen's list.
			if (!isPlayingThisPlaylist()) { return; }

			if ("com.E.L.I.lab.dev3939.andapps079.broadcast.STATE_CHANGED".equals(action))
			{
				String stateValue
						= intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.STATE");
				intent.getIntExtra("com.E.L.I.lab.dev3939.andapps079.extra.PLAYER_TYPE", 0);

				// stateValue must name a PlaybackState constant; a missing or unknown value makes
				// valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateValue))
				{
					case Preparing:
					{
						if (audioService != null)
							{ setTrackTitle(audioService.getNowPlayingText()); }

						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) { seekBar.setProgress(0); }
						setTimeText("0:00");

						break;
					}

					case Playing:
					{
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTask != null) { blinkTask.stop(); }

						break;
					}

					// Stopped resets the progress to zero and blinks the time. It blanks the title
					// unless the title already shows the no-track text.
					case Stopped:
					{
						if (seekBar == null)
							{ seekBar = (SeekBar)findViewById(R.id.seekbar); }
						if (seekBar != null) { seekBar.setProgress(0); }

						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					default:
					{
						break;
					}
				}

				// The list redraws after every state change so that the row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else if ("com.E.L.I.lab.dev3939.andapps079.broadcast.POSITION_CHANGED".equals(action))
			{
				int seekPosition
						= intent.getIntExtra("com.E.L.I.lab.dev3939.andapps079.extra.SEEK_POSITION", 0);

				if (seekBar != null)
				{
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps079.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle
						= intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track string. A real text is blanked while the service
				// is stopped, unless the title already shows no-track, matching the Stopped case
				// above.
				if (trackTitle != null && trackTitle.length() != 0)
				{
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						trackTitle = "";
					}
				}
				else
				{
					trackTitle = getString(R.string.no_track);
				}

				setTrackTitle(trackTitle);
			}
			else if ("com.E.L.I.lab.dev3939.andapps079.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.E.L.I.lab.dev3939.andapps079.broadcast.ERROR".equals(action))
			{
				String errorMessage
						= intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					{ setTrackTitle(errorMessage); }
			}
		}
	}

	/**
	 * Runs on a background thread and walks the list to bring cache entries in line with the files
	 * on disk and with what the service plays. It reports whether anything changed so the list
	 * redraws once. activity must be set before execute, and cancelling stops the walk at the next
	 * item.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio250260 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playingThisPlaylist
							= activity.playlist.isSameList(activity.audioService.getPlaylist());

					// While another list is playing, currentItem is AudioItem.empty(), so no row
					// counts as the current track.
					AudioItem currentItem = playingThisPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled()) { break; }

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean isCurrentTrack = item.matches(currentItem);

							if (activity.audioCacheService.isLoaded(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A downloaded entry whose file is gone, or every downloaded entry
								// when caching is off, loses its flag. A DOWNLOADED entry without
								// the flag is set one way or the other, which counts as a change
								// either way.
								if (cacheItem.downloaded)
								{
									boolean cacheExists = cacheEnabled
											&& activity.isCachedFilePresent(cacheItem.filePath);
									if (!cacheExists)
									{
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheExists = cacheEnabled
											&& activity.isCachedFilePresent(cacheItem.filePath);
									if (cacheExists)
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService
												.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto-download is on. Entries
								// still marked playing or streaming are reset to STOPPED unless
								// they are the current track of this list.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable()
											&& !item.type.isLive())
									{
										activity.audioCacheService.startDownload(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentTrack))
								{
									activity.audioCacheService
											.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state is set from the service on every pass and
							// counts as a change while it is playing or paused.
							if (playingThisPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService
												.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService
												.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService
											.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service, only the disk checks run, and a downloaded entry whose
					// file exists is skipped.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled()) { break; }

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;

							if (activity.audioCacheService.isLoaded(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									boolean cacheExists = cacheEnabled
											&& activity.isCachedFilePresent(cacheItem.filePath);
									if (!cacheExists)
									{
										activity.audioCacheService.setDownloaded(url, false);
									}
									else
									{
										continue;
									}
									changed = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheExists = cacheEnabled
											&& activity.isCachedFilePresent(cacheItem.filePath);
									if (cacheExists)
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService
												.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() { }

		/**
		 * Runs on the main thread. A cancelled task, or a result with no change, leaves the list
		 * untouched.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (isCancelled()) { return; }

			if (changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
		}
	}
}
