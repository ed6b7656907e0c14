/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by the intent action, and reports each outcome to in-process receivers through local broadcasts.
 * Each step records its progress as a PlaylistStatus, both in a field and in private shared
 * preferences, so the static helpers can answer from another component without a reference to the
 * service. A loaded or expanded playlist is kept in the static currentPlaylist, which later expand
 * and save requests read, so an expand needs a successful load or setCurrentPlaylist first. A
 * cancel intent is caught in onStartCommand so it can flag the job that is already running.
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

public class Radio250264_PlaylistManager extends IntentService {
	
	public static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps079.Radio250264.PlaylistManager.";
	/**
	 * The preferences file name is the action prefix without its trailing dot.
	 */
	public static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	public static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Zero or a negative value turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last value passed to setStatus; the broadcasts send its name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader and expander in use are kept so that onDestroy and a cancel intent can signal
	 * them while the worker thread runs.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives one service instance and is shared with getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;
	
	public Radio250264_PlaylistManager() {
		super("Radio250264_PlaylistManager");
	}
	
	static Intent createLoadIntent (Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio250264_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 makes loadPlaylist accept the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns null when the read is cancelled or fails, the file is stale, missing or unreadable.
	 * After a cancel or failure no status is set here, so it stays LOADING. Age example: load
	 * starts at 10,000 ms and the file timestamp is 4,000, giving an age of 6,000; with the
	 * one-day default that is FRESH. A timestamp later than the start gives a negative age, which
	 * is STALE unless the check is off.
	 */
	private Playlist loadPlaylist (String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long loadStarted = System.currentTimeMillis();
				storage.read(this, fileName);
				if (!storage.isCancelled() && !storage.hasFailed()) {
				    long fileAgeMillisecs = loadStarted - storage.timestamp;
				    if ((maxAgeMillisecs <= 0) ||
				            ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))) {
				        playlist = storage.createPlaylist(this);
				        setStatus(PlaylistStatus.FRESH);
				        // AudioService gets the playlist before onHandleIntent sends the loaded
				        // broadcast.
				        AudioService.onPlaylistLoaded(playlist);
				    } else {
				        setStatus(PlaylistStatus.STALE);
				    }
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
		        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
		// The broadcast manager needs a context, so it is fetched here rather than in the
		// constructor.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () {
		// A save in progress is not flagged as stopped, so the write may finish; a pending or
		// running load is flagged.
		if (!(status == PlaylistStatus.SAVING) &&
		        (storage != null) && (storage.isRunning() || storage.isPending())) {
			storage.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * These helpers read the persisted status, so they work from any component that has a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
	    return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAgeMillisecs =
				        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty file name ends the request with ERROR_LOADING before any read.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || ((storage != null) && storage.isCancelled()) ||
				        ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(broadcast);
					return;
				}
				
                if (playlist != null) {
				    Intent broadcast = new Intent();
				    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    // currentPlaylist is set before sending, so receivers that call
				    // getCurrentPlaylist see the new playlist.
				    currentPlaylist = playlist;
				    broadcast.putExtra(EXTRA_FILENAME, fileName);
				    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    localBroadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
				
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final Playlist resultantPlaylist;
				final String playlistId = playlist.id;
				// A missing resource id extra defaults to 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off. A null name keeps the extra's value, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(fileName)) ?
				        false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					resultantPlaylist = null;
					return;
				} else {
					final Resources resources = getResources();
					if (resources == null) {
						resultantPlaylist = null;
					} else {
						// The new expander takes the current playlist's id and title, and the next
						// lines copy its folder, class name, shuffle and repeat modes.
						expander =
						        new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander == null) {
							resultantPlaylist = null;
						} else {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.folder = playlist.folder;
							expander.className = playlist.className;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							
							resultantPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// As with loading, a cancelled expander wins over any result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (resultantPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
			        // Order: status, AudioService, currentPlaylist plus broadcast, then the
			        // optional save, which moves the status on to SAVING and then SAVED or
			        // ERROR_SAVING.
			        setStatus(PlaylistStatus.EXPANDED);
			        AudioService.onPlaylistExpanded(resultantPlaylist);
			        
			        if (resultantPlaylist != null) {
					    Intent broadcast = new Intent();
					    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    currentPlaylist = resultantPlaylist;
					    broadcast.putExtra(EXTRA_PLAYLIST_ID, resultantPlaylist.id);
					    localBroadcastManager.sendBroadcast(broadcast);
				    }
			        if (saveAfterExpanding) {
			        	savePlaylist(resultantPlaylist, fileName);
			        }
				}
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
			    setStatus(PlaylistStatus.SAVING);
			    // Saves whatever currentPlaylist holds when this intent is handled.
			    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		        return;
			}
	
			// The cancel work is done in onStartCommand; by the time the queued intent arrives
			// here nothing is left to do.
			if (ACTION_CANCEL.equals(action)) {
			    return;
			}
		}
	}
	
	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist (Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(fileName, null);
		    return;
		}
    	setStatus(PlaylistStatus.SAVING);
		// Replacing storage means onDestroy, seeing status SAVING, leaves this write alone.
		storage = new Playlist.PlaylistLoader(playlist);
	    if (storage == null) {
	    	return;
	    }
	    try {
			storage.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
		    Intent broadcast = new Intent();
		    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    broadcast.putExtra(EXTRA_FILENAME, fileName);
		    localBroadcastManager.sendBroadcast(broadcast);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status before calling this.
	 */
	private void broadcastError (String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
		    broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
		    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		String action;
		if ((intent != null) && (action = intent.getAction()) != null) {
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.cancelReason = Playlist.PlaylistLoader.CancelReason.STOPPED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
