/*
 * IntentService whose onHandleIntent reads the item, asset folder and sound type from extras under
 * PREFIX, picks the standard folder for the type, writes the track there through openTrack and
 * copy, registers it in the MediaStore and sets it as the default. Any IOException or
 * RuntimeException is logged and turns the result into ERROR.
 */
package com.mivorio.dev542811.app500881;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset of the playlist folder, a local file or a remote file) to the shared
 * sound folder (before Android 10: the app's external one), adds it to the MediaStore as a
 * ringtone, notification or alarm sound, as RINGTONE_TYPE asks, and makes it the default of that
 * type. Ends with the local broadcast RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev542811.app500881.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        if (item != null) {
            try {
                // Any type that is neither alarm nor notification, unknown values included, goes
                // to the ringtones folder.
                String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : Environment.DIRECTORY_RINGTONES;
                // The uri's last path segment, so a/b/song.mp3 gives song.mp3; a null name falls
                // back to sound.mp3 below.
                String name = Uri.parse(item.uri).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
                // Exactly one of the three flags is true for each of the three known types, while
                // an unknown type sets none of them.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 the MediaStore makes the shared file and the app writes into it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name != null ? name : "sound.mp3");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // If the insert returns null, nothing is copied and ERROR is sent.
                    if (uri != null) {
                        copy(openTrack(item, folder), getContentResolver().openOutputStream(uri));
                    }
                } else {
                    // The file is written before the insert, and the row's DATA column then points
                    // the MediaStore at it.
                    File dir = getExternalFilesDir(directory);
                    // getExternalFilesDir gives null when external storage is unavailable, and
                    // raising an IOException here makes the result ERROR.
                    if (dir == null) {
                        throw new IOException("no external storage");
                    }
                    File file = new File(dir, name != null ? name : "sound.mp3");
                    copy(openTrack(item, folder), new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                if (uri != null) {
                    // Needs the permission to write system settings; without it a
                    // SecurityException reaches the catch and ERROR is sent.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    done = true;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Sent exactly once per intent, also when the item extra is missing.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR")));
    }

    /** The track: an asset of the playlist folder, a local file or a remote file. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a folder the asset path is folder/uri, otherwise the uri alone; for example,
            // folder music and uri a.mp3 open music/a.mp3.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isLocalFile()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        // Anything that is neither an asset nor a local file is opened as a URL.
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed even when the copy fails, so callers hand ownership of both
            // to copy.
            in.close();
            out.close();
        }
    }
}
