/*
 * Runs downloads one at a time on the IntentService worker thread, with each request described by
 * intent extras: source URI, destination path, accept header, rejected MIME types, overwrite flag
 * and timestamp. onHandleIntent reads and checks the extras, calls download, then sends DOWNLOADED
 * or CANCELLED through the local broadcast manager; download itself sends DOWNLOADING and ERROR,
 * and a ProgressReporter sends PROGRESS. Cancels arrive on the main thread in onStartCommand,
 * which sets the shared cancelled flags on the service and the current reporter. broadcastManager
 * is assigned in onCreate, so every broadcast relies on onCreate having run first.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action for an incoming start intent, not a broadcast; onStartCommand acts on it before it
     * reaches the worker queue.
     */
    public static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps079.FileDownloader.action.CANCEL";



    /**
     * Broadcast actions; each broadcast copies the request intent's extras and then adds
     * EXTRA_FROM_URI plus its own extras.
     */
    public static final String ACTION_DOWNLOADING = "com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = "com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.ERROR";
    public static final String ACTION_PROGRESS = "com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.PROGRESS";
    static final String ACTION_CANCELLED = "com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.CANCELLED";

    /**
     * Request extras; FROM_URI and TO_PATH are also written into outgoing broadcasts, TO_PATH as
     * the resolved absolute path.
     */
    private static final String EXTRA_FROM_URI = "com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.E.L.I.lab.dev3939.andapps079.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.E.L.I.lab.dev3939.andapps079.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.E.L.I.lab.dev3939.andapps079.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.E.L.I.lab.dev3939.andapps079.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.E.L.I.lab.dev3939.andapps079.extra.TIMESTAMP";

    /**
     * Set only on outgoing PROGRESS and ERROR broadcasts.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.E.L.I.lab.dev3939.andapps079.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.E.L.I.lab.dev3939.andapps079.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.E.L.I.lab.dev3939.andapps079.extra.ERROR_MESSAGE";



    /**
     * These fields and the reporter's flag are volatile because one thread writes what the other
     * reads: the request on the worker thread, a cancel in onStartCommand on the main thread.
     */
    private volatile String fromUri;
    /**
     * Zero means the request gave no timestamp; onStartCommand treats zero on either side as a
     * match.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download on the worker thread and read by onStartCommand and onDestroy on
     * the main thread.
     */
    volatile ProgressReporter listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null if either argument is null or after an IOException (once ERROR is broadcast),
     * the existing file when overwrite is off, and otherwise the target file.
     */
    private File download(final String fromUri, final String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                          boolean overwrite, Intent requestIntent) {
        File result = null;
        if (fromUri == null || toPath == null) {
            return result;
        }

        final File dest = new File(toPath);
        File file = dest;
        if (file.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This is not an IOException, so the catch below does not handle it and it leaves
                // onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // Nothing is fetched or broadcast here, yet onHandleIntent still sends DOWNLOADED for the
        // existing file.
        if (!overwrite && file.exists()) {
            return file;
        } else {
            // Keep WiFi from disconnecting during the download.
            final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wl != null) {
                    // Without reference counting, the single release in finally frees the lock.
                    wl.setReferenceCounted(false);
                    try {
                        wl.acquire();
                    } catch (UnsupportedOperationException e) {
                        // Ignored; the download goes on without the lock.
                        e.printStackTrace();
                    }
                }

                broadcastDownloading(fromUri, file.getAbsolutePath(), requestIntent);

                // Kept in the field so a cancel from the main thread can flag this reporter; it
                // gets its own copy of the request intent.
                listener = new ProgressReporter(fromUri, new Intent(requestIntent));
                ProgressReporter reporter = listener;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                // With a null connection no transfer happens, but the file is still returned as
                // the result.
                if (connection != null) {
                    if (unacceptableMimeTypes != null && HttpHelper.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        // Thrown as an IOException so the catch below broadcasts ERROR with this
                        // message and returns null.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    // The reporter is passed as HttpHelper's ProgressListener, which connects
                    // progress broadcasts and the cancel flag to the transfer.
                    HttpHelper.download(connection, file, reporter);
                }
                result = file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
                result = null;
            } finally {
                // Released only when held, since acquire may have failed above.
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }
            }
        }

        return result;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a transfer still running see the cancel through the reporter's
        // onProgress result.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields so onStartCommand can match a cancel against the request now running.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // The cancel check comes first, so a cancelled run sends CANCELLED even if a file came
        // back; a null result without a cancel sends nothing more, since ERROR was already sent
        // where one occurred.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            Intent i = new Intent();
            i.setAction(ACTION_DOWNLOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent.getExtras());
            }
            i.putExtra(EXTRA_FROM_URI, fromUri);
            i.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();
        // Other intents go to the superclass, which queues them for onHandleIntent.
        if (action == null || !action.equals(ACTION_CANCEL)) {
            return super.onStartCommand(intent, flags, startId);
        }

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // With a current timestamp of 100, a cancel stamped 200 or 100 matches, but one stamped 50
        // does not.
        boolean timeMatch = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

        // A cancel without a URI stops whatever is running; an empty URI never matches; otherwise
        // the URI must equal the current one and the timestamps must match.
        if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timeMatch)) {
            cancelled = true;
            if (listener != null) {
                listener.cancelled = true;
            }
            // Reports the current request's URI rather than the cancel's, then stopSelf leads to
            // onDestroy.
            broadcastCancelled(this.fromUri, intent);
            stopSelf();
        }
        // The cancel intent is still handed on and queued, which is why onHandleIntent skips
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download listener that turns transfer progress into PROGRESS broadcasts and reports the
     * cancel flag back to HttpHelper.
     */
    private final class ProgressReporter implements HttpHelper.ProgressListener {
        private long totalBytes;
        private String sourceUri;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressReporter(String sourceUri, Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        /**
         * Example: 100 MB total gives 5 MB steps, 10 MB total gives the 2 MB floor, and before
         * setTotalBytes is called (total 0) the step is 2 MB.
         */
        @Override
        public final int getProgressStep() {
            // Update progress every 5% or 2 MB, whichever is larger
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent and true is returned to the
            // caller.
            if (!cancelled) {
                broadcastProgress(sourceUri, bytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                intent.putExtras(requestIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
