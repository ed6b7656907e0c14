package com.E.L.I.lab.dev3939.andapps079;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the stations' playlists.
 */
public class AudioService extends Service {

    private static volatile AudioService instance;

    private Playlist playlist;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A playlist manager read this list from its file; the service takes it if it plays it. */
    static void onPlaylistLoaded(Playlist reloaded) {
        adopt(reloaded);
    }

    /** A playlist manager expanded this list; the service takes it if it plays it. */
    static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    private static void adopt(Playlist copy) {
        AudioService service = instance;
        if (service != null && copy != null && service.playlist != null && copy.id != null
                && copy.id.equals(service.playlist.id)) {
            service.playlist = copy;
        }
    }
}
