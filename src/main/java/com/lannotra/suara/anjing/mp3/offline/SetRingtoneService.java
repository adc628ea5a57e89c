/*
 * Copies one track, either a bundled asset or a file read from a URL, into the shared Ringtones,
 * Notifications or Alarms folder, registers the copy in the MediaStore and makes it the default
 * sound for the requested type. onHandleIntent reads the item, an optional asset folder and the
 * type from extras, then runs copy, insert and set in that order, because each step needs the
 * result of the one before. Whatever happens, it sends exactly one local broadcast that carries
 * the type it was given.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone (type 1), notification sound (2) or alarm (4): copies it to
 * the matching shared folder, adds it to the MediaStore and sets it. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name is this prefix plus a short suffix, so senders and receivers
     * must build names the same way.
     */
    private static final String PREFIX = "com.lannotra.suara.anjing.mp3.offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE (1), and the reply echoes this same value.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reply starts as ERROR and is replaced only after every step has succeeded, so any
        // exception leaves ERROR in place.
        Intent result = new Intent(PREFIX + "ERROR");
        try {
            // Type 2 picks Notifications and type 4 picks Alarms; 1 and any other value pick
            // Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; if the folder can't be made, opening the
            // FileOutputStream throws and the reply stays ERROR.
            dir.mkdirs();
            // The name is the last path segment without any query, so "sounds/bark.mp3?x=1" gives
            // "bark.mp3"; an existing file with that name is overwritten.
            File file = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());
            // For an asset with folder "dogs" and uri "bark.mp3", the path is "dogs/bark.mp3".
            // Both streams are closed before the MediaStore sees the file.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes only from the extension and the check is case-sensitive, so
            // "BARK.WAV" gets audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, file.getName().endsWith(".wav") ? "audio/wav" : "audio/mpeg");
            // For types 1, 2 and 4 exactly one flag is true; for any other type all three are
            // false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null uri means the insert was refused, and this turns it into the ERROR reply.
            if (uri == null) throw new IOException("MediaStore refused " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // Failures are only logged; the caller learns of them only through the ERROR
            // broadcast.
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The broadcast is local, so only receivers registered with this app's
        // LocalBroadcastManager get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
