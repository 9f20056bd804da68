/*
 * Drives the Chimes screen end to end under Robolectric: each test opens the activity, acts on its
 * rows, buttons, menus and dialogs, then hands the intents it started to one real AudioService or
 * SetRingtoneService instance and checks player state, views, toasts and system settings. setUp
 * gives every test a fresh service, one-second media, inline AsyncTasks, a MediaStore provider and
 * mounted storage. open must run first, because it sets the controller. After any action that
 * starts a service, call runPlayer or runRingtoneService, since started intents only queue on the
 * application shadow until one of them drains it.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The Chimes screen as the launcher opens it, bound to the player service and with the intents it
 * starts handed to their services as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio260619Test {

    /**
     * Package prefix used to build the component name and the preference and extra keys the screen
     * uses.
     */
    private static final String P = "com.prirolio.kpop.kpopringtonesoffline.";

    /**
     * The process application; started services, granted permissions and bindings are recorded on
     * its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per test: binding and runPlayer both reach this object, so assertions on it see
     * exactly what the screen asked for.
     */
    private AudioService service;
    /**
     * Set by each open call; tests that recreate, destroy or reopen the screen go through the
     * latest one.
     */
    private ActivityController<Audio260619> controller;

    @Before
    public void setUp() {
        // The host's part: each track lasts one second, binding reaches the service, the tag
        // lookups run at once, MediaStore is a recording provider and storage is mounted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Created but never started; its onBind(null) binder is registered so any bindService for
        // AudioService from the screen connects to this same instance.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        // AsyncTask work runs on the calling thread, so a tag lookup completes inside the click
        // that starts it; tests that need a lookup left pending later swap in an executor that
        // drops tasks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Puts SetRingtoneServiceTest's provider under the MediaStore authority, so the ringtone
        // service's inserts and queries reach it.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // With storage mounted, the ringtone steps go on to write the file into the public
        // Ringtones folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the screen with the intent MainActivity sends (or another one). */
    private Audio260619 open(Intent intent) {
        // setup() runs create, start, resume and makes the window visible; the idle then runs
        // whatever the screen posted to the main looper during those steps.
        controller = Robolectric.buildActivity(Audio260619.class, intent).setup();
        idle();
        return controller.get();
    }

    private Audio260619 open() {
        // An explicit component with no extras, so the screen opens with its default state.
        return open(new Intent().setClassName(app, P + "Audio260619"));
    }

    private static void idle() {
        // The main looper is paused, so posted messages run only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the intents the screen started to the player service. */
    private void runPlayer() {
        Intent intent;
        // Drains every queued started-service intent; only AudioService intents are delivered, and
        // any others are consumed and lost, so ringtone tests use runRingtoneService instead.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
        // Idling after delivery lets whatever the service posted or broadcast update the screen
        // before assertions.
        idle();
    }

    private static RecyclerView recycler(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String rowTitle(Activity a, int row) {
        // Rows are read by child index, which matches the adapter position while the short list is
        // unscrolled; three children are asserted at opening.
        return ((TextView) recycler(a).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void clickMenu(Activity a, int id) {
        // Calls the screen's options-item handling for that id; the idle flushes what the handler
        // posted.
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    /** Long-presses the row and returns its context menu, shown as a list dialog. */
    private static ListView rowMenu(Activity a, int row) {
        // The long press builds the context menu as a platform AlertDialog, not the v7 one, which
        // exposes its entries as a ListView.
        recycler(a).getChildAt(row).performLongClick();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void chooseFromRowMenu(Activity a, int row, String title) {
        ListView menu = rowMenu(a, row);
        // Entries are matched by their label text, so a changed string resource breaks the lookup;
        // reaching fail means the entry is absent.
        for (int i = 0; i < menu.getCount(); i++)
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                // Clicking through the dialog shadow fires the menu's item listener as a tap
                // would.
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
                idle();
                return;
            }
        fail("no " + title);
    }

    private String sharedText(Activity a) {
        // Consumes the next started activity, so a share must be read before another activity
        // start queues behind it.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Answers the v7 permission dialog (its buttons reply through a message). */
    private static void answerPermissionDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The idle delivers the button's reply message to the screen.
        idle();
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid; MODE_IGNORED makes the permission
        // read as not granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:write_settings", Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Runs the ringtone service on each intent the screen started for it. */
    private int runRingtoneService() {
        // Counts only SetRingtoneService runs; tests compare it to the number of menu choices that
        // should reach the service.
        int started = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services are consumed here and skipped.
            if (!intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
                continue;
            // Each ringtone intent must name this screen's asset folder, "Audio260619", under the
            // service's folder extra.
            assertEquals("Audio260619", intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
            // onHandleIntent runs the intent service body synchronously on the test thread, so its
            // results exist when this returns.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            started++;
        }
        // The idle delivers toasts or callbacks the service posted, such as the "is now your alarm
        // sound" message.
        idle();
        return started;
    }

    private static int iconOf(ImageView view) {
        // Returns the drawable resource the image was created from, which tells the repeat-one and
        // repeat-all icons apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The opening state: title, three rows built from the resource arrays, an idle player (no
     * track, 0:00, play shown, seek bar disabled) and a menu with share but no refresh.
     */
    @Test
    public void opensWithTheTracksAndTheControls() {
        Audio260619 a = open();
        assertEquals("Chimes", a.getTitle().toString());
        assertEquals(3, recycler(a).getChildCount());
        // Row 1 is the second track; titles and descriptions are numbered from 1.
        View row = recycler(a).getChildAt(1);
        assertEquals("Chime 2", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A soft chime, 2", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertEquals("No track", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertFalse(a.findViewById(R.id.seekbar).isEnabled());
        // The playlist has no folder entry, so it is built from the arrays and offers no refresh.
        Menu menu = shadowOf(a).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void playsATappedTrackWithTheControls() {
        Audio260619 a = open();
        // The tap sends a play intent; runPlayer delivers it, and one-second media gives a total
        // of "0:01" and a seek bar maximum of 1000 ms.
        recycler(a).getChildAt(1).performClick();
        runPlayer();
        assertTrue(service.isPlaying());
        assertEquals("Chime 2", text(a, R.id.track_title));
        assertEquals("0:01", text(a, R.id.time_total));
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());

        // Pause, play, next and previous each make a round trip through the service before the
        // views are checked.
        a.findViewById(R.id.pause).performClick();
        runPlayer();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        a.findViewById(R.id.play).performClick();
        runPlayer();
        assertTrue(service.isPlaying());

        a.findViewById(R.id.next).performClick();
        runPlayer();
        assertEquals("Chime 3", text(a, R.id.track_title));
        a.findViewById(R.id.prev).performClick();
        runPlayer();
        assertEquals("Chime 2", text(a, R.id.track_title));

        // The listener is called directly with fromUser true, as a drag would, and the service
        // must then report position 500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle();
        assertEquals(500, service.getPosition());

        // Stop comes from the options menu; afterwards play is shown again and the seek bar is
        // back at 0.
        clickMenu(a, R.id.stop);
        runPlayer();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() {
        Audio260619 a = open();
        ImageView shuffle = (ImageView) a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        ImageView play = (ImageView) a.findViewById(R.id.play);
        // When shuffle is off its indicator is tinted differently from the play button; turning it
        // on gives it the same tint.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        // Each repeat tap advances off, one track, all tracks, then off again, with a toast and,
        // where checked, the matching icon.
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(repeat));
        repeat.performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(repeat));
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // Menu items set the modes directly and the service must report the same modes the
        // indicators show.
        clickMenu(a, R.id.shuffle_mode_off);
        clickMenu(a, R.id.repeat_mode_single);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // Destroy and reopen: the repeat icon and the checked menu items must come back from the
        // saved modes.
        controller.pause().stop().destroy();
        Audio260619 b = open();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf((ImageView) b.findViewById(R.id.indicator_repeat)));
        Menu menu = shadowOf(b).getOptionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void afterShuffleTheListShowsTheNewOrderAndTheTappedRowPlays() {
        Audio260619 a = open();
        String first = rowTitle(a, 0);
        // Shuffling can leave the first row in place by chance, so it is applied up to 20 times
        // until row 0 changes.
        for (int i = 0; i < 20 && first.equals(rowTitle(a, 0)); i++)
            clickMenu(a, R.id.shuffle_mode_on);
        String shown = rowTitle(a, 0);
        assertNotEquals(first, shown);
        // Tapping row 0 must play the title now shown there, proving taps follow the shuffled
        // order and not the original one.
        recycler(a).getChildAt(0).performClick();
        runPlayer();
        assertEquals(shown, text(a, R.id.track_title));
    }

    @Test
    public void menuAndRowShareAndGoToTheCurrentTrack() {
        Audio260619 a = open();
        clickMenu(a, R.id.share);
        // With nothing played the share text falls back to "Listening to Ringtones"; after a track
        // plays it names that track.
        assertEquals("Listening to Ringtones", sharedText(a));
        recycler(a).getChildAt(0).performClick();
        runPlayer();
        clickMenu(a, R.id.share);
        assertEquals("Listening to Chime 1", sharedText(a));
        // The row menu shares its own row's title, Chime 3, not the playing Chime 1.
        chooseFromRowMenu(a, 2, "Share");
        assertEquals("Listening to Chime 3", sharedText(a));

        clickMenu(a, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() {
        Audio260619 a = open();
        chooseFromRowMenu(a, 0, "Track info");
        // With inline lookups the progress dialog has been shown, then removed as managed dialog,
        // before the info dialog with the asset's ID3 tags appears.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertNull(shadowOf(a).getDialogById(Audio260619.DIALOG_GET_TRACK_INFO));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Chime 1", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Chimes", text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));
        assertEquals("A soft chime, 1", text(info, R.id.description_text));
        // An empty section is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAMissingTrackOrOfNoTrack() {
        Audio260619 a = open();
        // An asset that cannot be opened shows the title and description alone.
        ((PlaylistAdapter) recycler(a).getAdapter()).getItem(1).uri = "gone.mp3";
        chooseFromRowMenu(a, 1, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Chime 2", text(info, R.id.title_text));
        assertEquals("A soft chime, 2", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // The progress dialog with no track to look up closes with a toast.
        a.showDialog(Audio260619.DIALOG_GET_TRACK_INFO);
        idle();
        assertNull(shadowOf(a).getDialogById(Audio260619.DIALOG_GET_TRACK_INFO));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStorageSteps() {
        // Write settings starts denied, so choosing the entry first shows the v7 explanation
        // dialog.
        allowWriteSettings(false);
        Audio260619 a = open();
        chooseFromRowMenu(a, 0, "Set as ringtone");
        answerPermissionDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        // The positive button opens the system's manage-write-settings screen for this package,
        // for a result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.prirolio.kpop.kpopringtonesoffline", settings.intent.getDataString());

        // The op is allowed before the result arrives, as the system settings screen would leave
        // it, and only then does the storage permission request follow.
        allowWriteSettings(true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission is granted on the application too, so later permission checks agree with
        // the granted result array.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });

        // Exactly one service run sets the default ringtone and copies chime_1.mp3 into the public
        // Ringtones folder.
        assertEquals(1, runRingtoneService());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "chime_1.mp3").exists());
    }

    @Test
    public void setsNotificationAndAlarmSoundsWhenAllowed() {
        // Storage is granted before opening, so neither menu choice is held up waiting for a
        // permission answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio260619 a = open();
        chooseFromRowMenu(a, 1, "Set as notification sound");
        chooseFromRowMenu(a, 2, "Set as alarm sound");
        // Two choices give two service runs; each sets only its own sound type, so the ringtone
        // stays unset and the toast comes from the last run.
        assertEquals(2, runRingtoneService());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Chime 3 is now your alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionsOrNoPhoneSetNothing() {
        allowWriteSettings(false);
        Audio260619 a = open();
        // Back from the settings screen without the permission.
        chooseFromRowMenu(a, 0, "Set as alarm sound");
        answerPermissionDialog(DialogInterface.BUTTON_POSITIVE);
        // Cancelling the settings screen with the op still denied must end the flow with no
        // storage permission request.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(a).getLastRequestedPermission());

        // Storage access refused.
        allowWriteSettings(true);
        chooseFromRowMenu(a, 0, "Set as notification sound");
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // A denied storage answer must start no ringtone service.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(0, runRingtoneService());

        // Without a phone there is no ringtone to set.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ListView menu = rowMenu(a, 0);
        assertEquals(4, menu.getCount());
        for (int i = 0; i < menu.getCount(); i++)
            assertNotEquals("Set as ringtone", menu.getAdapter().getItem(i).toString());
    }

    @Test
    public void keepsItsStateOnRotationAndComesBackFromTheNotification() {
        Audio260619 a = open();
        // Plays row 1 and opens its info before recreating, so both the player title and the
        // managed info dialog must survive the recreation.
        recycler(a).getChildAt(1).performClick();
        runPlayer();
        chooseFromRowMenu(a, 1, "Track info");

        controller.recreate();
        idle();
        a = controller.get();
        assertEquals("Chime 2", text(a, R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("A soft chime, 2", text(info, R.id.description_text));

        // The foreground notification's content intent must target this screen, and opening from
        // it must leave the track playing.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio260619.class.getName(), back.getComponent().getClassName());
        // A second controller is built from the notification intent, replacing the field.
        Audio260619 returned = open(back);
        runPlayer();
        assertTrue(service.isPlaying());
        assertEquals("Chime 2", text(returned, R.id.track_title));
    }

    @Test
    public void rotatedWhileTheTagsAreReadAndTheManagerLoadsItShowsTheTracksOwnInfo() {
        Audio260619 a = open();
        // From here tasks are dropped, so the tag lookup never finishes.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        chooseFromRowMenu(a, 0, "Track info");
        // Marks the playlist manager as LOADING in its preferences, committed synchronously, so
        // the recreated screen has no loaded playlist.
        app.getSharedPreferences(P + "Audio260619.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        a = controller.get();
        // Android prepares the restored progress dialog before the playlist is back.
        a.showDialog(3);
        idle();
        assertEquals("Chime 1", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("A soft chime, 1", text(ShadowDialog.getLatestDialog(), R.id.description_text));
    }
}
