package com.E.L.I.lab.dev3939.andapps079;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URL;

/**
 * Plays Android's part for the screen tests: it binds the screens to a running AudioService,
 * delivers the services they start, and runs the stand-in stream server at the address the
 * app's setting names.
 */
class AppHarness implements AutoCloseable {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    Object server;

    AppHarness() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
        startServer();
        // Every source plays as an hour of audio: the live stream and the bundled ident alike.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    String streamUrl() throws Exception {
        URL pls = new URL(app.getString(R.string.stream_playlist_url));
        return "http://" + pls.getHost() + ":" + pls.getPort() + "/stream";
    }

    void startServer() throws Exception {
        int port = new URL(app.getString(R.string.stream_playlist_url)).getPort();
        server = Class.forName("StreamServer").getMethod("start", int.class, String.class, int.class)
                .invoke(null, port, "Owl Song", 128);
    }

    void stopServer() throws Exception {
        if (server != null) {
            server.getClass().getMethod("stop").invoke(server);
            server = null;
        }
    }

    /** Delivers every service start the app made, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    void settle() throws Exception {
        idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> c = Class.forName(started.getComponent().getClassName());
            if (c == AudioService.class) {
                audio.onStartCommand(started, 0, 1);
            } else if (IntentService.class.isAssignableFrom(c)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) c, started).create().handleIntent();
            }
            idle();
        }
    }

    /** Collects the local broadcasts of the given actions into the list. */
    static void record(java.util.List<Intent> broadcasts, String... actions) {
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        broadcasts.add(intent);
                    }
                }, filter);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() throws Exception {
        stopServer();
    }
}
