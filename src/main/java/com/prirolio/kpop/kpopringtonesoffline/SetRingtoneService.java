/*
 * Handles one request at a time on the IntentService worker thread. The request needs the
 * AudioItem and, for asset tracks, the folder the asset path is relative to. Live streams and
 * unmounted external storage are turned down before any I/O. Otherwise the steps run in order:
 * copy the file, insert the MediaStore row, set the default, then read the default back to confirm
 * it. Every exit goes through report, which broadcasts the action and shows the message as a toast
 * from the main thread.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies the asset,
 * file or download to the shared folder of that sound type, adds the copy to MediaStore and makes
 * it the default through RingtoneManager. The result goes out as the local broadcast RINGTONE_SET
 * or ERROR and, since the screens' receivers do nothing with it, as a toast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The item must be present, since item.type is read without a check.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type means ringtone. Other unknown values are also labelled and
        // filed as ringtone but are passed to RingtoneManager as they are.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound :
                type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // A live stream has no end, so there is nothing to copy.
        if (item.type.isLiveStream()) {
            report(ACTION_ERROR, getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        // The copy goes to shared external storage, which must be mounted and writable.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            report(ACTION_ERROR, getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For the three known types exactly one of the IS_ flags is true, which puts the sound
            // in the matching system picker.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
                throw new IOException("MediaStore did not add " + file);
            // Writing the system setting can throw SecurityException when the app may not change
            // settings; the catch below reports it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // RingtoneManager drops a uri it cannot read the type of without throwing.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
                throw new IOException("not set as default: " + uri);
            report(ACTION_RINGTONE_SET, getString(R.string.sound_set, item.title, typeName));
        } catch (IOException | SecurityException e) {
            report(ACTION_ERROR, getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /** Copies the track into the public folder of the sound type, named after its last path segment. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
        // The name is the last segment of the track's uri: "songs/a.mp3" becomes "a.mp3". An
        // existing file of that name is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // Assets are read relative to the folder: folder "pl" and uri "songs/a.mp3" open
        // "pl/songs/a.mp3". FILE tracks are read as paths, and any other type is opened as a URL.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) :
                item.type == AudioItem.TrackType.FILE ? new FileInputStream(item.uri) :
                new URL(item.uri).openStream();
        // The source is declared as a resource too, so it is closed even when the output file
        // cannot be created.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
        return file;
    }

    private void report(String action, final String message) {
        // The broadcast carries no extras, only the action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
        // Toasts need a looper, so the message is posted to the main thread instead of shown from
        // this worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context outlives the service, which can stop before this
                // runnable runs.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
