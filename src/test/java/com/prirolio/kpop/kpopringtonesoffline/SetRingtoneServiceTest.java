/*
 * Calls SetRingtoneService.onHandleIntent directly with an AudioItem, a folder and a sound type,
 * with a provider registered under MediaStore's authority and external storage mounted, then
 * checks the copy in the matching public directory, the row inserted, the default sound uri, the
 * local broadcast and the toast. The failing cases are a live stream, a missing asset and removed
 * storage, each of which must broadcast ERROR and leave nothing inserted.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The ringtone service started as a screen's startSetRingtone starts it, with MediaStore played
 * by a small provider that records what is added.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix for both the intent extras and the broadcast actions.
     */
    private static final String P = "com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    /**
     * Static because Robolectric creates the provider instance, which can only reach the test's
     * list this way; setUp clears it.
     */
    private static final List<ContentValues> added = new ArrayList<>();

    /** Stands in for MediaStore: adds rows and reports them as audio. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            added.add(values);
            // The id is the count after adding, so the first insert gets 1, the second 2, and so
            // on; the tests predict the default uri from that.
            return ContentUris.withAppendedId(uri, added.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        added.clear();
        // Registers the provider under MediaStore.AUTHORITY, so resolver calls on MediaStore uris
        // reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Mounted by default; refusesWhatCannotBeSet switches to removed for its last case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio260619");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // create() readies the service, and onHandleIntent then runs the job on the test thread
        // with no worker; idling the main looper delivers the broadcasts and toasts.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetAsEachSoundType() {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            // Round i inserts row i+1: ringtone id 1, notification id 2, alarm id 3.
            setSound(new AudioItem("Chime 2", "", "chime_2.mp3", AudioItem.TrackType.ASSET), types[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "chime_2.mp3");
            assertTrue(copy.length() > 0);
            // The inserted DATA column holds the copy's absolute path.
            assertEquals(copy.getAbsolutePath(), added.get(i).getAsString(MediaStore.MediaColumns.DATA));
            // The default is EXTERNAL_CONTENT_URI plus the id the provider returned.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
        // Only the latest toast is checked, the one from the alarm round.
        assertEquals("Chime 2 is now your alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsAFileTrack() throws Exception {
        File file = new File(app.getFilesDir(), "tone.mp3");
        java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
        // A FILE track is copied from its path and keeps its file name, so the copy holds the same
        // three bytes.
        setSound(new AudioItem("Tone", "", file.getPath(), AudioItem.TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone.mp3").length());
        assertEquals("[RINGTONE_SET]", results.toString());
    }

    @Test
    public void refusesWhatCannotBeSet() {
        setSound(new AudioItem("Radio", "", "http://127.0.0.1:1/live", AudioItem.TrackType.LIVE_STREAM),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());

        // No asset has this name, so the copy fails.
        setSound(new AudioItem("Gone", "", "gone.mp3", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the job stops before copying anything.
        setSound(new AudioItem("Chime 1", "", "chime_1.mp3", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());

        assertEquals("[ERROR, ERROR, ERROR]", results.toString());
        assertTrue(added.isEmpty());
        // No failed case set a default alarm sound.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
