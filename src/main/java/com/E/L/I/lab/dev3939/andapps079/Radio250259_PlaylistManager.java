/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches by action:
 * a load reads a file through a PlaylistLoader and checks its age, an expand builds a playlist
 * from four string-array resources using the current playlist's id and settings, and a save writes
 * the current playlist. A loaded or expanded result becomes the static current playlist shared
 * with static callers. Each step's status is written to shared preferences so other components can
 * poll it through readStatus. Cancel requests act at once in onStartCommand on the main thread, by
 * flagging the loader and expander the worker is using.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio250259_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by static callers; set when a load or expand result is
	 * broadcast, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread; store holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader store = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Mirror of the status last persisted by setStatus; error and not-loaded broadcasts report
	 * this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set by a cancel request and never cleared in this instance, so loads and expands still
	 * queued behind it also end as cancelled.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Radio250259_PlaylistManager() {
		super("Radio250259_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is stopped, but a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isRunning() || store.isPending()) {
					store.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (Radio250259_PlaylistManager.ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86400000 ms is 24 hours; createLoadIntent sends 0, which turns the
			// age check in loadPlaylist off.
			long maxAgeMills = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Blocks the worker thread; a cancel arriving meanwhile is seen only after this
			// returns.
			Playlist p = loadPlaylist(filename, maxAgeMills);
			boolean loaderCancelled = (store != null) && store.isCancelled();
			boolean expanderCancelled = (expander != null) && expander.isCancelled();
			// Cancellation wins over the result: a playlist read just before the cancel is dropped
			// and never becomes current.
			if (cancelled || loaderCancelled || expanderCancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
				broadcastPlaylistLoaded(filename, p);
			} else {
				// loadPlaylist has already stored why, as STALE, NOT_FOUND or ERROR_LOADING, while
				// a failed read leaves LOADING; the broadcast carries that status.
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (Radio250259_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist already made current, for example by an earlier load.
            Playlist current = getCurrentPlaylist();
            if (current == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            }
            // Kept so error broadcasts after expansion still name the playlist being expanded.
            String playlistId = current.id;
			// Each of the four ids must name a string-array resource; the default 0 names none.
			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descr_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = !"".equals(filename);
			// Saving after expansion happens only when this extra asks for it and the filename
			// check above passes; otherwise the expanded playlist is not written.
			boolean saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (saveAfter && save) {
				// Do nothing
			} else {
				saveAfter = false;
			}
			Playlist p;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				p = null;
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					// A new expander per request, so a cancel from onStartCommand reaches the one
					// now running.
					expander = new Playlist.PlaylistExpander(current.id, current.title);
					if (expander != null) {
						String[] files = res.getStringArray(files_res_id);
						String[] titles = res.getStringArray(titles_res_id);
						String[] descriptions = res.getStringArray(descr_res_id);
						String[] types = res.getStringArray(types_res_id);
						// Carry the current playlist's folder, class and play modes into the
						// expanded one.
						expander.folder = current.folder;
						expander.className = current.className;
						expander.shuffleMode = current.shuffleMode;
						expander.repeatMode = current.repeatMode;
						p = expander.expand(files, titles, descriptions, types).build();
					} else {
						p = null;
					}
				} else {
					p = null;
				}
			}
			// Checked after expand returns, since a cancel from onStartCommand can land while it
			// runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast; broadcastPlaylistExpanded then
					// makes p current.
					AudioService.onPlaylistExpanded(p);
					if (p != null) {
						broadcastPlaylistExpanded(p);
					}
					if (saveAfter) {
						// Runs in the same worker call, moving the status from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						savePlaylist(p, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (Radio250259_PlaylistManager.ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current at this moment; a null playlist or filename ends in
			// ERROR_SAVING.
			Playlist p = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p, filename);
		} else if (Radio250259_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		} 
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, ahead of the worker queue, so a cancel
	 * reaches a load or expand in progress. The intent is still passed on and queued, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which repeats the cancel for anything still
				// running unless a save is under way.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ name below, but not of the extra keys.
	 */
	public static String getActionPrefix() {
		return "com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.";
	}
		
    /**
     * Reads the status persisted by setStatus, so any component can query it without holding the
     * service; UNKNOWN when nothing was stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null) {
        	if (p.contains(PREF_KEY_STATUS)) {
        		String sName = p.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        		s = PlaylistStatus.valueOf(sName);
        	}
        }
        return s;
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;

        // commit writes synchronously, so a readStatus right after this returns sees the new
        // value.
        SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null) {
        	SharedPreferences.Editor e = p.edit();
        	if (e != null) {
	        	e.putString(PREF_KEY_STATUS, status.name());
	        	e.commit();
        	}
        }
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
   		PlaylistStatus s = readStatus(context);
      	return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
   		PlaylistStatus s = readStatus(context);
      	return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
   		PlaylistStatus s = readStatus(context);
      	return (s == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
    }
    
	/**
	 * Returns null unless the file was read, neither cancelled nor failed, and new enough; on
	 * success the status is FRESH and AudioService hears of the playlist before any broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		store = new Playlist.PlaylistLoader();
		Playlist p = null;
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.read(this, filename);
				boolean loaderCancelled = store.isCancelled();
				boolean failed = store.hasFailed();
				if (loaderCancelled || failed) {
					return null;
				}
				// Example: maxAge 86400000 and a file stamped 90000000 ms ago gives an age above
				// maxAge, so STALE; a timestamp later than now gives a negative age and is also
				// STALE.
				long age = now - store.timestamp;
				if (maxAge > 0) {
					if (age < 0 || age > maxAge) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				p = store.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Writes p under filename through a loader wrapping it, then broadcasts PLAYLIST_SAVED with
	 * the filename, or an error carrying ERROR_SAVING.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces store, so onDestroy sees this writer while the status is SAVING and leaves it
		// running.
		store = new Playlist.PlaylistLoader(p);
		if (store == null) {
			return;
		}
		try {
			store.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent bcast = new Intent();
			bcast.setAction(Radio250259_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(bcast);
		} catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		if (p == null) {
			return;
		}
		Intent bcast = new Intent();
		bcast.setAction(Radio250259_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
		currentPlaylist = p;	
		
        bcast.putExtra(EXTRA_FILENAME, filename);
        bcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcaster.sendBroadcast(bcast);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(Radio250259_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, so receivers can tell a stale file from a missing
        // or unreadable one.
        bcast.putExtra(EXTRA_STATUS, status.name());
        bcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bcast);
	}
	
	private void broadcastPlaylistExpanded(Playlist p) {
		if (p == null) {
			return;
		}
		Intent bcast = new Intent();
		bcast.setAction(Radio250259_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = p;	
		
        bcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcaster.sendBroadcast(bcast);
	}

	/**
	 * The status is always sent; filename and id only when known, so receivers must allow either
	 * to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(Radio250259_PlaylistManager.BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcaster.sendBroadcast(bcast);
	}
	
	/**
	 * Builds an explicit load request; max age 0 accepts the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			Radio250259_PlaylistManager.ACTION_LOAD, 
			null, 
			context, 
			Radio250259_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Preferences file holding only the status name under PREF_KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.action.CANCEL";
	
    private static final String BROADCAST_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps079.Radio250259.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.STATUS";

}
