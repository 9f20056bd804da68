/*
 * Exercises the Alarms screen under Robolectric against a real AudioService whose binder is
 * registered for the screen's bind. Background tasks run inline, external storage reports mounted,
 * and a MediaStore provider class is registered so ringtone writes have somewhere to go. Helpers
 * open the screen, click views, menu items and context-menu entries, and then call
 * runStartedServices. That method feeds every started AudioService intent to the shared instance
 * and runs each SetRingtoneService intent on a new service. The tests check the list, the playback
 * controls, shuffle and repeat kept in shared preferences, sharing, the tag dialogs, the
 * write-settings and storage permission chain for setting sounds, rotation, and reopening from the
 * player notification.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The Alarms screen as the launcher opens it, bound to a real AudioService; the service intents it
 * starts are run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio260632Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single AudioService instance receives both the bind and every start command, so the screen
     * and the assertions see the same player.
     */
    private AudioService audio;
    private ActivityController<Audio260632> controller;

    @Before
    public void setUp() {
        // Every track lasts 61 s (the host's part: ShadowMediaPlayer needs MediaInfo).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        // An AsyncTask's background work runs on the calling thread as soon as it is executed. Its
        // result is still posted to the main looper, so it only arrives at the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the provider class from SetRingtoneServiceTest under the MediaStore authority,
        // for SetRingtoneService's inserts and the default-sound lookups.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        audio = Robolectric.buildService(AudioService.class).create().get();
        // The player's binder does not depend on the intent here, so null is passed.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
    }

    /** Opens the screen with the intent MainActivity (or the player notification) sends. */
    private Audio260632 open(Intent intent) {
        // setup runs create, start, postCreate, resume and visible in one call.
        controller = Robolectric.buildActivity(Audio260632.class, intent).setup();
        runStartedServices();
        return controller.get();
    }

    private Audio260632 open() {
        return open(new Intent().setClassName(app, Audio260632.class.getName()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service intents the screen started, in order. */
    private void runStartedServices() {
        idle();
        // idle() is the loop's update step, so what one command posts reaches the screen before
        // the next intent is read. Intents for any other component are dropped without running.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, 1);
            else if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowTitle(Activity activity, int row) {
        // Only laid-out rows are children, so row must be on screen.
        View view = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row);
        return ((TextView) view.findViewById(R.id.row_title)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        runStartedServices();
    }

    private void tap(Activity activity, int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        runStartedServices();
    }

    private void clickMenu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        runStartedServices();
    }

    /** Long-presses a row and picks an entry of its context menu; what it posts is still to run. */
    private static void pickFromRow(Activity activity, int row, String entry) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // Lets the long-press show its context-menu dialog before the dialog is read.
        idle();
        // Entries are matched by their text. A name that matches no entry clicks nothing and
        // raises no error.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++)
            if (entry.equals(entries.getAdapter().getItem(i).toString()))
                shadowOf(entries).performItemClick(i);
    }

    private void chooseFromRow(Activity activity, int row, String entry) {
        pickFromRow(activity, row, entry);
        runStartedServices();
    }

    private static String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for a hidden view, so the tests can assert that a tag row is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String sharedText(Activity activity) {
        // Consumes the next activity the screen started and fails unless it is a SEND intent.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid. The tests use MODE_ERRORED for "not
        // allowed yet" and MODE_ALLOWED once the user has agreed.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** OK on the write-settings explanation; returns the settings screen's intent. */
    private static Intent confirmWriteSettings(Activity activity) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the OK click start the settings screen before the intent is read.
        idle();
        // The settings screen is started for a result, so its intent sits in the for-result queue,
        // not the plain started queue.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static int iconOf(Activity activity, int id) {
        // Icons are compared by the resource id their drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithItsTitleTracksAndControls() {
        Audio260632 activity = open();
        assertEquals("Alarms", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Three laid-out rows, one for each alarm track built from the arrays.
        assertEquals(3, list.getChildCount());
        assertEquals("Alarm 2", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A wake-up alarm, 2",
                ((TextView) list.getChildAt(1).findViewById(R.id.row_description)).getText().toString());
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));
        // Built from the arrays: no folder entry, so no refresh action.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsDriveThePlayer() {
        Audio260632 activity = open();
        tap(activity, 1);
        assertTrue(audio.isPlaying());
        assertEquals("Alarm 2", text(activity, R.id.track_title));
        // 61000 ms is 61 s, shown as 1:01. The seek bar's maximum is the same duration in
        // milliseconds.
        assertEquals("1:01", text(activity, R.id.time_total));
        assertEquals("0:00", text(activity, R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(61000, seekBar.getMax());
        assertTrue(!shown(activity, R.id.play) && shown(activity, R.id.pause));

        // fromUser is true, as if the user dragged the bar. The player seeks to 30000 ms, and the
        // elapsed time shows 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(activity, R.id.time_current));

        click(activity, R.id.pause);
        assertTrue(audio.isPaused() && shown(activity, R.id.play));
        click(activity, R.id.play);
        assertTrue(audio.isPlaying() && shown(activity, R.id.pause));

        click(activity, R.id.next);
        assertEquals("Alarm 3", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals("Alarm 2", text(activity, R.id.track_title));

        clickMenu(activity, R.id.stop);
        assertTrue(audio.isStopped() && shown(activity, R.id.play));
        // After stop the title is blank, unlike the "No track" of a fresh opening.
        assertEquals("", text(activity, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() {
        Audio260632 activity = open();
        // The preferences file the modes are written to. Values are stored under the mode names,
        // such as "SHUFFLE".
        SharedPreferences prefs = app.getSharedPreferences("com.prirolio.kpop.kpopringtonesoffline.AudioActivity", 0);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView play = activity.findViewById(R.id.play);

        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // While shuffle is on, its indicator has the same color filter as the play button; once it
        // is off, the filters differ.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(!play.getColorFilter().equals(shuffle.getColorFilter()));

        // Three presses starting from OFF step repeat through ONE_TRACK, ALL_TRACKS and back to
        // OFF. Only ONE_TRACK uses the repeat-one icon.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(icons[i], iconOf(activity, R.id.indicator_repeat));
        }

        // Sets both modes from the menu rather than the buttons, then destroys the screen and
        // opens a new one to check that they are read back.
        clickMenu(activity, R.id.shuffle_mode_on);
        clickMenu(activity, R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        Audio260632 restarted = open();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(restarted, R.id.indicator_repeat));
        // As the menu opens:
        restarted.onPrepareOptionsMenu(shadowOf(restarted).getOptionsMenu());
        assertTrue(shadowOf(restarted).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(shadowOf(restarted).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void afterShuffleTheListShowsTheNewOrderAndTheTappedRowPlays() {
        Audio260632 activity = open();
        String first = rowTitle(activity, 0);
        // A shuffle can leave the same track first, so it reshuffles up to 20 times until row 0
        // changes. After 20 unchanged shuffles the assertion below fails.
        for (int i = 0; i < 20 && first.equals(rowTitle(activity, 0)); i++)
            clickMenu(activity, R.id.shuffle_mode_on);
        String shown = rowTitle(activity, 0);
        assertNotEquals(first, shown);
        tap(activity, 0);
        // The tapped row plays the track it shows, not the track at that index in the original
        // order.
        assertEquals(shown, text(activity, R.id.track_title));
    }

    @Test
    public void theOptionsMenuSharesAndGoesToTheCurrentTrack() {
        Audio260632 activity = open();
        clickMenu(activity, R.id.share);
        // With nothing played yet, the shared text falls back to "Ringtones".
        assertEquals("Listening to Ringtones", sharedText(activity));

        tap(activity, 2);
        clickMenu(activity, R.id.share);
        assertEquals("Listening to Alarm 3", sharedText(activity));

        clickMenu(activity, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowMenuShowsTheTrackTagsAndSharesTheTrack() {
        Audio260632 activity = open();
        pickFromRow(activity, 0, "Track info");
        // The tag task has read the asset; its result is still to come.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Delivers the task's posted result, which replaces the progress dialog with the info
        // dialog.
        idle();
        assertEquals("Alarm 1", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("Alarms", dialogText(R.id.album_text));
        assertEquals("2026", dialogText(R.id.year_text));
        assertEquals("A wake-up alarm, 1", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.shoutcast_text));

        chooseFromRow(activity, 1, "Share");
        assertEquals("Listening to Alarm 2", sharedText(activity));
    }

    @Test
    public void theRowMenuSetsEachSoundTypeAfterThePermissionSteps() {
        // Write settings start refused, so the first choice shows the explanation dialog.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio260632 activity = open();

        chooseFromRow(activity, 0, "Set as ringtone");
        Intent settings = confirmWriteSettings(activity);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.prirolio.kpop.kpopringtonesoffline", settings.getDataString());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The result code is "canceled", yet the chain goes on, because the app op is now allowed.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Request code 1 belongs to the ringtone. The notification sound uses 2 in
        // refusedPermissionsSetNoSound.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by calling the callback directly. Once storage is granted, the
        // screen starts SetRingtoneService, which the next line runs.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runStartedServices();
        assertEquals("Alarm 1 is now your ringtone", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Both permissions are now held, so no dialog appears and the sound is set straight away.
        chooseFromRow(activity, 1, "Set as notification sound");
        assertEquals("Alarm 2 is now your notification sound", ShadowToast.getTextOfLatestToast());
        chooseFromRow(activity, 2, "Set as alarm sound");
        assertEquals("Alarm 3 is now your alarm sound", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void rotationKeepsTheStateAndTheNotificationReturnsToThisScreen() {
        Audio260632 activity = open();
        tap(activity, 1);
        chooseFromRow(activity, 0, "Track info");

        // recreate saves state, destroys the screen and builds a new one; running the services
        // afterwards handles whatever the new screen started on binding.
        controller.recreate();
        runStartedServices();
        Audio260632 rotated = controller.get();
        assertEquals("Alarm 2", text(rotated, R.id.track_title));
        assertTrue(shown(rotated, R.id.pause));
        // Android reopens the managed dialog that was showing; Robolectric leaves that to the test.
        rotated.showDialog(2);
        assertEquals("Alarm 1", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("A wake-up alarm, 1", dialogText(R.id.description_text));

        // Rotated while the tags are being read: the reopened progress dialog reads them again.
        pickFromRow(rotated, 2, "Track info");
        controller.recreate();
        controller.get().showDialog(3);
        idle();
        assertEquals("Alarm 3", dialogText(R.id.title_text));
        assertEquals("2026", dialogText(R.id.year_text));

        // The intent behind the player's foreground notification, which must lead back to this
        // screen.
        Intent back = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio260632.class.getName(), back.getComponent().getClassName());
        Audio260632 returned = open(back);
        // Reopening from the notification keeps the player where it was: index 1 and still
        // playing.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Alarm 2", text(returned, R.id.track_title));
        assertTrue(audio.isPlaying() && shown(returned, R.id.pause));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheItemsOwnTitleAndDescription() {
        // The service already holds this screen's playlist (the same id), in which a track is gone.
        audio.setPlaylist(new Playlist.PlaylistExpander(app, Audio260632.class.getName(),
                "Audio260632/playlist_741929_702704_260632").expand(new String[]{"gone.mp3"},
                new String[]{"Gone"}, new String[]{"A deleted alarm"}, new String[]{"asset"}).build());
        // The screen takes the service's list because the ids match, so row 0 is the missing
        // "Gone" asset.
        Audio260632 activity = open();
        chooseFromRow(activity, 0, "Track info");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals("A deleted alarm", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.year_text));
    }

    @Test
    public void refusedPermissionsSetNoSound() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio260632 activity = open();

        // Settings not allowed on return from the settings screen: no storage request follows.
        chooseFromRow(activity, 2, "Set as alarm sound");
        // The settings come back canceled while the op is still refused, so no storage request
        // follows.
        shadowOf(activity).receiveResult(confirmWriteSettings(activity), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Settings allowed, storage refused.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        chooseFromRow(activity, 1, "Set as notification sound");
        // Request code 2 belongs to the notification sound.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // After the denial no service is started, and neither default sound is set.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
