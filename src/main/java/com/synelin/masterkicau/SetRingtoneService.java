/*
 * Runs each request on the IntentService worker thread. It reads the track, its asset folder and
 * the sound type from the extras, maps the type to a label and a public directory, and copies the
 * track there. The copy is then registered in the MediaStore and the new entry is made the system
 * default. Any failure along the way leaves success false, so the user still sees a toast and
 * listeners still get exactly one broadcast per request. copy takes the source from an asset, a
 * cached download or the network, in that order.
 */
package com.synelin.masterkicau;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4,
 * the RingtoneManager types). The track is copied into the public Ringtones, Notifications or
 * Alarms directory: an asset from the playlist's folder (AUDIO_FOLDER), a remote track from its
 * downloaded file, else from the network. The copy is added to the MediaStore and set as the
 * default. The screens check storage, permissions and live streams first. The result is shown as a
 * toast and broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra keys read here and the result actions, so senders and receivers must
     * use the same string.
     */
    private static final String PREFIX = "com.synelin.masterkicau.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra means ringtone; any value other than notification or alarm is also
        // treated as a ringtone below.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final String typeName;
        final String directory;

        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            typeName = getString(R.string.notification_sound);
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            typeName = getString(R.string.alarm_sound);
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            typeName = getString(R.string.ringtone);
            directory = Environment.DIRECTORY_RINGTONES;
        }

        boolean success = false;

        // A null item, a missing type, a live stream or an empty uri skips the work. success then
        // stays false, which gives the error toast and the ERROR broadcast.
        if (item != null && item.type != null && !item.type.isLive() && !TextUtils.isEmpty(item.uri)) {
            try {
                final String name = Uri.parse(item.uri).getLastPathSegment();
                final File file = new File(Environment.getExternalStoragePublicDirectory(directory), TextUtils.isEmpty(name) ? item.title : name);
                final ContentResolver resolver = getContentResolver();
                final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // An earlier copy of the same file is replaced, so the MediaStore holds one entry.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                copy(item, folder, file);
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // The MIME type comes from the file name's extension, e.g. "b.mp3" gives
                // audio/mpeg; an unknown extension leaves the column unset.
                final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));

                if (mimeType != null) {
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                }

                // For types 1, 2 and 4 exactly one of these flags is true, and IS_MUSIC false
                // marks the copy as not music.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                final Uri uri = resolver.insert(contentUri, values);

                // A null insert result means no row was added, so the default is left alone and
                // the request counts as failed.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    success = true;
                }
            } catch (final IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        // item.title is read only on success, where item is known to be non-null.
        final String message = success ? getString(R.string.sound_set, item.title, typeName) : getString(R.string.unable_to_set_sound, typeName);
        // The toast must be shown from the main thread, not this worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
        // Sent whether or not the work succeeded; because CATEGORY_DEFAULT is added, a receiver's
        // filter must list that category to match.
        final Intent result = new Intent(PREFIX + (success ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Streams the track into file and throws IOException on any read, write or HTTP failure.
     */
    private void copy(final AudioItem item, final String folder, final File file) throws IOException {
        HttpURLConnection connection = null;
        final InputStream in;

        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else {
            // A non-null path means the track was already downloaded, and that file is read
            // instead of the network.
            final String cachedFile = AudioService.getCachedFile(item.uri);

            if (cachedFile != null) {
                in = new FileInputStream(cachedFile);
            } else {
                // A uri whose scheme gives no HttpURLConnection throws ClassCastException here,
                // which the caller catches in its RuntimeException branch.
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                final int code = connection.getResponseCode();

                // Disconnects here because the finally below has not been entered yet; the
                // exception message carries the status, e.g. "HTTP 404 for" and the uri.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }

                in = connection.getInputStream();
            }
        }

        try {
            // Creates the public directory if it is missing; the result is not checked, so a
            // failure surfaces when FileOutputStream opens.
            file.getParentFile().mkdirs();
            final OutputStream out = new FileOutputStream(file);

            try {
                final byte[] buffer = new byte[8192];
                int count;

                // Copies in 8192-byte chunks until read returns -1 at end of stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            // Runs even when opening or writing the output fails, so the source is always closed
            // and any connection dropped.
            in.close();

            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
