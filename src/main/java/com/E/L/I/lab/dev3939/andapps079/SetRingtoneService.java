/*
 * Handles one request per intent on the IntentService worker thread. It reads the item, asset
 * folder and sound type from extras, loads the whole track into memory, and stores it through
 * MediaStore. On Android Q and later MediaStore creates the file and the app writes through its
 * uri; earlier versions write the public folder directly and then register the path. Every request
 * ends with exactly one local broadcast, RINGTONE_SET carrying the new uri or ERROR carrying a
 * message.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio to the shared
 * folder of its type on external storage, adds it to MediaStore with the flag of its type and sets it as that type's default.
 * Answers RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and broadcast action is this prefix plus a name, so senders and receivers
     * must build their keys the same way.
     */
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps079.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone; notification and alarm select their own folder,
        // flag and name.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Live streams have no finite audio to copy, so they fail early with a message naming
            // the sound type.
            if (item == null || item.type.isLive()) {
                throw new IOException(getString(R.string.unable_to_set_live_stream, typeName(type)));
            }
            // For example, TYPE_ALARM picks DIRECTORY_ALARMS and sets only IS_ALARM true below;
            // any value other than notification or alarm is treated as a ringtone.
            String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name comes from the item's url, with audio/mpeg used to pick an extension
            // when the url has none.
            String name = URLUtil.guessFileName(item.url, null, "audio/mpeg");
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A track at a web address is read over HTTP, as the cache's downloader reads it.
            byte[] audio = Playlist.readAll(item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)
                    : item.isRemote() ? HttpHelper.openConnection(item.url, "audio/*", null, 30000, 60000).getInputStream()
                    : new FileInputStream(item.url));
            // On the Q path a null uri means MediaStore rejected the insert. On the older path it
            // means registration failed after the file was already written.
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore keeps the file in the type's shared folder; the app writes it through the uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri passes a null stream to write, which throws the no-storage message.
                // On this path, therefore, the null check below is never reached.
                write(uri == null ? null : getContentResolver().openOutputStream(uri), audio, type);
            } else {
                // The target sits in the public folder for the type; an existing file of the same
                // name is overwritten.
                File target = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                target.getParentFile().mkdirs();
                write(new FileOutputStream(target), audio, type);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_set_sound, typeName(type)));
            }
            // The default is set only after the audio is written and the uri is known.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // The success intent is replaced, so no URI extra goes out with an error. The message
            // is null for exceptions that carry none.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // CATEGORY_DEFAULT is added to both result kinds.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Maps notification to notification_sound, alarm to alarm_sound, and any other value to
     * ringtone.
     */
    private String typeName(int type) {
        return getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
    }

    /**
     * A null stream becomes an IOException naming the type; otherwise the stream is closed even
     * when the write fails.
     */
    private void write(OutputStream out, byte[] audio, int type) throws IOException {
        if (out == null) {
            throw new IOException(getString(R.string.unable_to_set_no_external_storage, typeName(type)));
        }
        try {
            out.write(audio);
        } finally {
            out.close();
        }
    }
}
