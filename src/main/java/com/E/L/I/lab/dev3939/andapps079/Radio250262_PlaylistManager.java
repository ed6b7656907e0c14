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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 */
public class Radio250262_PlaylistManager extends IntentService {

  /////////////////////
  // Public Constants
  /////////////////////

  /**
   * Action string for an intent to load a requested playlist.  The name of the file to load
   * is in the required {@link #EXTRA_FILENAME} and the maximum age in milliseconds that is
   * allowable for the file to load is in the optional {@link #EXTRA_MAX_AGE_MILLISECS}
   * (0 means the file will be immediately loaded, no matter how long ago it was fetched,
   * and the default if not specified is 24 hours).
   * Accepted by {@link Radio250262_PlaylistManager}.
   */
  public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  /** Intent extra string containing the filename of a requested playlist file. */
  public static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME";
  /** Intent extra containing the maximum age in milliseconds that is allowable for a file. */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Action string for an intent to expand a Playlist's shortcuts - via resource references -
   * into a list of tracks to play. Found in extras:
   * {@link #EXTRA_FILES_RES_ID},
   * {@link #EXTRA_TITLES_RES_ID},
   * {@link #EXTRA_DESCRIPTIONS_RES_ID},
   * {@link #EXTRA_TRACK_TYPES_RES_ID},
   * {@link #EXTRA_FILENAME} - the filename to save to if the
   * {@link #EXTRA_SAVE_AFTER_EXPANDING} flag is true,
   * {@link #EXTRA_SAVE_AFTER_EXPANDING}
   * Accepted by {@link Radio250262_PlaylistManager}.
   */
  public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  /** An intent extra containing the playlist's resource reference for files. */
  public static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILES_RES_ID";
  /** An intent extra containing the playlist's resource reference for titles. */
  public static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TITLES_RES_ID";
  /** An intent extra containing the playlist's resource reference for descriptions. */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /** An intent extra containing the playlist's resource reference for track types. */
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /** If set to true, save playlist that was expanded using the included filename. */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Action string for an intent to save the last-loaded playlist to a file.
   * The name of the file to save is in the required {@link #EXTRA_FILENAME}.
   * Accepted by {@link Radio250262_PlaylistManager}.
   */
  public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

  /**
   * Action string for an intent to cancel the loading, expanding, or saving of a playlist
   * that is already in progress.
   * No parameters are required or used.
   * Accepted by {@link Radio250262_PlaylistManager}.
   */
  public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  ////////////////////
  // Private members
  ////////////////////

  /** This object handles the actual work of loading and saving the playlist file. */
  private volatile Playlist.PlaylistLoader loader;

  /** This object handles the actual work of expanding the playlist. */
  private volatile Playlist.PlaylistExpander expander;

  /** This variable tracks the current status of the loading, expanding, and saving of the playlist. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** If true, this variable signals that a cancellation is in progress, although the status
   * variable may not immediately be updated. */
  private volatile boolean cancelled;

  /** The last loaded Playlist */
  private static Playlist lastPlaylist;

  /** This object manages and sends broadcast Intents. */
  private LocalBroadcastManager broadcastManager;

  /**
   * The name given to IntentService names the single worker thread that runs onHandleIntent.
   */
  public Radio250262_PlaylistManager() {
    super("Radio250262_PlaylistManager");
  }


  /**
   * Helper method for creating the Intent that starts this intent service, to load a given file.
   * Also sets the {@link #EXTRA_MAX_AGE_MILLISECS} extra to 0, so the file will be loaded
   * regardless of its age.
   *
   * @param context The context from which this was called, used to start the intent service.
   * @param filename The filename to load.
   * @return A properly configured and initialized intent to send to this intent service.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio250262_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // This must be a long literal. An int extra would not be read by getLongExtra, so the 24-hour
    // default would apply instead of 0.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }


  /**
   * Loads the playlist file into memory.
   *
   * @param filename Name of the file to load.
   * @param maxAge Maximum allowed age, in milliseconds, of the file being loaded.
   * @return A Playlist object that matches the file content, or null if there was a problem.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    // Returns null when the file is stale, missing or unreadable, or when the load was cancelled
    // or failed. Only a successful load returns a playlist.
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      PlaylistStatus resultingStatus;
      try {
        // The time is taken before loading, so the time spent reading the file does not add to its
        // age.
        long nowMillis = System.currentTimeMillis();
        loader.read(this, filename);
        // A cancelled or failed load returns null without setting a status, so the status stays as
        // the caller left it (LOADING). The caller checks for cancellation itself.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long ageMillis = nowMillis - loader.timestamp;
          // With maxAge 86,400,000 and a file fetched 90,000,000 ms before loading began, the age
          // exceeds the limit and the file is STALE. A file time later than the start time
          // (negative age) is also STALE. A maxAge of 0 or less skips the age check.
          if (maxAge > 0l && ((ageMillis < 0) || (ageMillis > maxAge))) {
            saveStatus(PlaylistStatus.STALE);
            return null;  // Stop here with a null - the caller will deal with this
          } else {
            playlist = loader.createPlaylist(this);
            saveStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
          }
        }
        return playlist;
      } catch (FileNotFoundException e) {
        resultingStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        resultingStatus = PlaylistStatus.ERROR_LOADING;
      }
      saveStatus(resultingStatus);
    }
    return playlist;
  }

  /**
   * Reads the current status from the SharedPreferences.
   *
   * @param contextWrapper The context's wrapper so we can get access to the SharedPreferences.
   * @return The current status of the playlist.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
    // This preference file name and the "STATUS" key must match the ones written by saveStatus.
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
            "com.E.L.I.lab.dev3939.andapps079.Radio250262.PlaylistManager", Context.MODE_PRIVATE);
    // If no status has ever been saved, UNKNOWN is returned.
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      loadedStatus = PlaylistStatus.valueOf(
              sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return loadedStatus;
  }

  /**
   * Returns the prefix that is shared across all this class's Intent actions and broadcasts.
   *
   * @return The prefix for all Intent actions and broadcasts in this class.
   */
  public static String getActionPrefix() {
    return "com.E.L.I.lab.dev3939.andapps079.Radio250262.PlaylistManager.";
  }

  /**
   * Directly sets the last loaded playlist.
   *
   * @param loadedPlaylist The loaded playlist.
   */
  static void setPlaylist(Playlist loadedPlaylist) {
    // The field is static, so the playlist outlives this service instance. An IntentService stops
    // when its queue is empty, and later SAVE and EXPAND requests read it.
    lastPlaylist = loadedPlaylist;
  }

  /**
   * Saves a given playlist to a file, using the given filename for that file.
   *
   * @param playlist The playlist to save.
   * @param filename The filename to save to.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist (nothing loaded yet) or a null or empty filename ends in ERROR_SAVING plus
    // an error broadcast, and nothing is written.
    if ((playlist != null) && (filename != null) && !("".equals(filename))) {
      saveStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, filename);
        saveStatus(PlaylistStatus.SAVED);
        // PLAYLIST_SAVED is sent only after the file was written and SAVED was stored.
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(Radio250262_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
      } catch (IOException e) {
        e.printStackTrace();
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    } else {
      saveStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }


  /**
   * Saves the newly-set status value to the persistent, shared Preference.
   *
   * @param newStatus The updated status to save.
   */
  private void saveStatus(PlaylistStatus newStatus) {
    // store this status as the local, work copy
    status = newStatus;

    // persist it as a preference
    final SharedPreferences sharedPreferences = getSharedPreferences(
            "com.E.L.I.lab.dev3939.andapps079.Radio250262.PlaylistManager", Context.MODE_PRIVATE);
    // commit() writes synchronously, so readStatus in another component sees the new status as
    // soon as this returns. The status field is also set, because broadcastError reads it.
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends out a broadcast notification of an error.
   *
   * @param filename The filename associated, if any, with the error.  May be null.
   * @param playlistId The id of the playlist associated, if any, with the error.  May be null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent playlistErrorIntent = new Intent();
    playlistErrorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The broadcast carries the current status, so callers must call saveStatus before
    // broadcastError.
    playlistErrorIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      playlistErrorIntent.putExtra(Radio250262_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      playlistErrorIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(playlistErrorIntent);
    return;
  }

  /**
   * @return The last loaded playlist.
   */
  static Playlist getPlaylist() {
    return lastPlaylist;
  }

  /**
   * @param contextWrapper The context's wrapper so we can get access to the SharedPreferences.
   * @return Whether we are in the middle of expanding a playlist.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * @param contextWrapper The context's wrapper so we can get access to the SharedPreferences.
   * @return Whether we are in the middle of loading a playlist file.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    // EXPANDING counts as loading as well.
    return ((playlistStatus == PlaylistStatus.LOADING)
            || (playlistStatus == PlaylistStatus.EXPANDING));
  }

  /**
   * @param contextWrapper The context's wrapper so we can get access to the SharedPreferences.
   * @return Whether we are in the middle of saving a playlist file.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    // EXPANDING counts as saving too, since an expansion may end with a save.
    return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // get an instance of the broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is not cancelled here, so a save in progress is allowed to finish
    // when the service is destroyed.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
      // Signal the loader to be cancelled.
      loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      // Signal the expander to be cancelled.
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread, one intent at a time in arrival order.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so every LOAD request moves the status
        // on, even a bad one.
        saveStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        Playlist playlist = null;
        if ((filename != null) && !("".equals(filename))) {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked before the null result, because a cancelled load also returns
          // null and must be reported as CANCELLED_LOADING.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            saveStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING,
            // or LOADING if the loader failed.
            playlistLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.STATUS", status.name());
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistLoadedIntent);
          } else {
            // Send out a broadcast that we're loaded
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // lastPlaylist is replaced only after a successful load.
            lastPlaylist = playlist;
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(playlistLoadedIntent);
          }
        } else {
          saveStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        saveStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(lastPlaylist, filename);
      } else if (ACTION_EXPAND.equals(action)) {
        Playlist playlistSource = null;
        Playlist playlistDestination = null;
        saveStatus(PlaylistStatus.EXPANDING);
        playlistSource = lastPlaylist;
        String playlistId = null;
        if (playlistSource != null) {
          // The id is taken from the source now, because lastPlaylist is replaced once expansion
          // succeeds.
          playlistId = playlistSource.id;
        } else {
          // We're going to be in error - thus we need to broadcast that and return here.
          saveStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Extract data on playlist to generate and save
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);  // may be null
        // A null filename passes this check. savePlaylist then records ERROR_SAVING instead of
        // writing anything.
        boolean saveExpandedPlaylist =
                !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // Expand the playlist source into the playlist destination
        if (cancelled) {
          saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistSource.id);
          return;
        } else {
          Resources resources = getResources();
          if (playlistSource != null && resources != null) {
            expander = new Playlist.PlaylistExpander(playlistSource.id, playlistSource.title);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionResId);
              String[] trackTypeVals = resources.getStringArray(trackTypesResIds);
              expander.folder = playlistSource.folder;
              expander.className = playlistSource.className;
              expander.shuffleMode = playlistSource.shuffleMode;
              expander.repeatMode = playlistSource.repeatMode;
              playlistDestination = expander.expand(files, titles, descriptions, trackTypeVals).build();
            }
          }
        }

        // Handle expander cancellation
        if ((expander != null) && expander.isCancelled()) {
          saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        // Handle successful expansion
        if (playlistDestination != null) {
          saveStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlistDestination);
        } else {
          saveStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        // Broadcast the expanded playlist out
        if (playlistDestination != null) {
          Intent playlistExpandedIntent = new Intent();
          playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before saving, so a later ACTION_SAVE writes the expanded playlist rather than its
          // source.
          lastPlaylist = playlistDestination;
          playlistExpandedIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.PLAYLIST_ID", playlistDestination.id);
          broadcastManager.sendBroadcast(playlistExpandedIntent);
        }
        if (saveExpandedPlaylist) {
          savePlaylist(playlistDestination, filename);
        }
      } else if (ACTION_CANCEL.equals(action)) {
        // Nothing to do here - cancellation is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so CANCEL reaches work already in
    // progress. If it were handled in onHandleIntent, it would only run after that work ended. The
    // fields set here are volatile because the worker thread reads them.
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

}
