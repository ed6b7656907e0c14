/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL requests are caught first in onStartCommand on the main thread so they can flag a
 * job already running. Loading reads a file through a PlaylistLoader and keeps it only if its
 * timestamp is within a maximum age. Expanding rebuilds the shared current playlist from four
 * string-array resources and may then save it. Each step records a PlaylistStatus in a field and
 * in private SharedPreferences, so the static query methods work without a service instance, and
 * outcomes go out as local broadcasts.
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

public class Radio250260_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it;
     * broadcastError sends its name, so it must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status;
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread;
     * savePlaylist replaces it with a writing loader, so it holds whichever loader ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and never cleared in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance and is shared through setCurrentPlaylist and
     * getCurrentPlaylist; this class replaces it only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    public Radio250260_PlaylistManager( ) {
        super("Radio250260_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a file
     * however old; without the extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent = new Intent( "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.action.LOAD", null, context, Radio250260_PlaylistManager.class );
        intent.putExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME", filename );
        intent.putExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
        return intent;
}

    /**
     * Returns null when reading is cancelled, fails, finds a stale file or throws; a cancelled or
     * failed read changes no status here, leaving whatever the caller set.
     */
    private Playlist loadPlaylist( String filename, long maxAge ) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if( loader != null ) {
            try {
                long now = System.currentTimeMillis();
                loader.read( this, filename );
                if( ! ( loader.isCancelled() || loader.hasFailed() ) ) {
                    long age = now - loader.timestamp;
                    // Age is measured from before the read began; with maxAge 86400000 and a file
                    // stamped two days earlier, age is 172800000, so the result is STALE and null,
                    // and a future timestamp gives a negative age, also rejected unless maxAge is
                    // 0 or less.
                    if( maxAge <= 0 || ( age >= 0 && age <= maxAge ) ) {
                        playlist = loader.createPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );

                        // AudioService hears of the playlist before the caller broadcasts
                        // PLAYLIST_LOADED and replaces currentPlaylist.
                        AudioService.onPlaylistLoaded( playlist );
                     } else {
                        setStatus( PlaylistStatus.STALE );
                    }
                }
            } catch( FileNotFoundException fnfe ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch( IOException ioe ) {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Fails early with ERROR_SAVING and an error broadcast when there is no playlist or no usable
     * filename.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        if( playlist == null || filename == null || "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        setStatus( PlaylistStatus.SAVING );

        // onDestroy leaves this writing loader uncancelled while the status is SAVING, but a
        // CANCEL request still sets its cancel reason.
        loader = new Playlist.PlaylistLoader( playlist );
        if( loader != null ) {
            try {
                loader.write( this, filename );
                setStatus( PlaylistStatus.SAVED );

                //broadcast
                Intent intent = new Intent();
                intent.setAction( "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME", filename );
                broadcaster.sendBroadcast( intent );

                return;
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * commit stores synchronously, so getStatus called elsewhere right afterwards sees the new
     * value; the enum is stored by name and read back with valueOf.
     */
    private void setStatus( PlaylistStatus stat ) {
        status = stat;

        // save status in preferences
        SharedPreferences settings = getSharedPreferences( "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager", MODE_PRIVATE );
        if( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if( editor != null ) {
                editor.putString( "STATUS", stat.name() );
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so each caller sets the status first; filename and id are
     * added only when not null.
     */
    private void broadcastError( String filename, String id ) {
        Intent intent = new Intent();
        intent.setAction( "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.STATUS", status.name() );
        if( filename != null ) {
            intent.putExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME", filename );
        }
        if( id != null ) {
            intent.putExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.PLAYLIST_ID", id );
        }
        broadcaster.sendBroadcast( intent );
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist=playlist;
    }

    static Playlist getCurrentPlaylist( ) {
        return currentPlaylist;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus
     * name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences( "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager", MODE_PRIVATE );

        if( settings != null && settings.contains( "STATUS" ) ) {
            status = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    static boolean isExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.EXPANDING );
    }

    static boolean isLoading( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every result path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any loader or expander still at work
        if( status != PlaylistStatus.SAVING ) {
            if( loader != null ) {
                if( loader.isRunning() || loader.isPending() ) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
            }
        }
        if( expander != null ) {
            if( expander.isRunning() || expander.isPending() ) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if( intent != null ) {
            final String action = intent.getAction();
            // Handled here because the worker thread runs requests one after another and would
            // reach this one only after the current job ended; setting the flags now lets the
            // running job see them.
            if( "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.action.CANCEL".equals( action ) ) {
                cancelled = true;

                if( loader != null ) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if( expander != null ) {
                    expander.cancel();
                }

                // super still receives the intent and queues it, and onHandleIntent does nothing
                // with a CANCEL action.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Invoked on the worker thread with a request to load, expand or save
     * a playlist.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
        if( intent != null ) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if( "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.action.LOAD".equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME" );
                long maxAge = intent.getLongExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                if( filename != null && ! "".equals( filename ) ) {
                    playlist = loadPlaylist( filename, maxAge );

                    // Cancellation by the service flag, the loader or a leftover expander all end
                    // in CANCELLED_LOADING sent as an error.
                    if( ( ! cancelled ) && ( loader == null || ! loader.isCancelled() ) && ( expander == null || ! expander.isCancelled() ) ) {
                        // The not-loaded broadcast carries the status so receivers can tell STALE,
                        // NOT_FOUND and ERROR_LOADING apart.
                        if( playlist == null ) {
                            //broadcast
                            Intent i = new Intent();
                            i.setAction( "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            i.putExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.STATUS", status.name() );
                            i.putExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME", filename );
                            broadcaster.sendBroadcast( i );
                        } else {
                            //broadcast
                            if( playlist != null ) {
                                Intent i = new Intent();
                                i.setAction( "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                                i.addCategory( Intent.CATEGORY_DEFAULT );
                                // Set before the broadcast so receivers calling getCurrentPlaylist
                                // get the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME", filename );
                                i.putExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                                broadcaster.sendBroadcast( i );
                            }
                        }
                    } else {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            } else if( "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.action.EXPAND".equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                // get current playlist and set up expander
                String playlistId = null;
                boolean save = false;
                // Without a current playlist the request ends with ERROR_EXPANDING and an error
                // that carries no id.
                Playlist current = Radio250260_PlaylistManager.getCurrentPlaylist();
                if( current != null ) {
                    playlistId = current.id;
                    playlist = null;

                    // Each id defaults to 0 when its extra is missing, and all four are passed to
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILES_RES_ID", 0 );
                    final int titlesResId = intent.getIntExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    final int descriptionsResId = intent.getIntExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    final int typesResId = intent.getIntExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    String filename = intent.getStringExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME" );
                    // A null filename passes this test, so the save flag is read and savePlaylist
                    // later rejects the null name with ERROR_SAVING; an empty filename keeps save
                    // false.
                    if( ! "".equals( filename ) ) {
                        save = intent.getBooleanExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                    }

                    if( ! cancelled ) {
                        if( current != null ) {
                            Resources resources = getResources();
                            if ( resources != null ) {
                                expander = new Playlist.PlaylistExpander( current.id, current.title );
                                if ( expander != null ) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(typesResId);

                                    // Folder, class name, shuffle and repeat mode are copied so
                                    // the expanded playlist keeps them.
                                    expander.folder = current.folder;
                                    expander.className = current.className;
                                    expander.shuffleMode = current.shuffleMode;
                                    expander.repeatMode = current.repeatMode;

                                    playlist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    } else {
                        // A CANCEL that arrived before expansion began ends the request here,
                        // before any expander is built.
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, current.id );
                        return;
                    }

                    // An expander cancelled during expand makes the request drop its result with
                    // CANCELLED_EXPANDING.
                    if( expander == null || ! expander.isCancelled() ) {
                        if( playlist != null ) {
                            setStatus( PlaylistStatus.EXPANDED );

                            // AudioService is told before currentPlaylist is replaced and
                            // broadcast; the optional save then moves the status on to SAVING and
                            // then SAVED or ERROR_SAVING.
                            AudioService.onPlaylistExpanded( playlist );

                            // broadcast
                            if( playlist != null ) {
                                Intent i = new Intent();
                                i.setAction( "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra("com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast( i );
                            }

                            if( save ) {
                                savePlaylist( playlist, filename );
                            }

                        } else {
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError( null, playlistId );
                        }
                    } else {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if( "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.action.SAVE".equals( action ) ) {
                setStatus( PlaylistStatus.SAVING );
                // savePlaylist sets SAVING again and turns a null current playlist or filename
                // into ERROR_SAVING.
                savePlaylist( Radio250260_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra( "com.E.L.I.lab.dev3939.andapps079.PlaylistManager.extra.FILENAME" ) );
            } else if( "com.E.L.I.lab.dev3939.andapps079.Radio250260.PlaylistManager.action.CANCEL".equals( action ) ) {
                // handled in onStartCommand()
            }
        }
    }
}
