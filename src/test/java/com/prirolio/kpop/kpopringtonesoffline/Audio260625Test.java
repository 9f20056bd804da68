/*
 * Robolectric tests that drive the "Beeps" screen end to end and check what the user and the
 * system would see. Each test acts through clicks, options-menu choices, context-menu entries or
 * permission results, then checks views, toasts, started intents and the state of a real
 * AudioService. The helpers share the controller, the current screen, the service and a queue of
 * held AsyncTask work. After each action, deliver passes the commands the screen started on to the
 * service and idles the main looper, so the service's replies reach the screen before any
 * assertion runs.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The "Beeps" screen opened as the launcher opens it, bound to a real AudioService (Robolectric
 * does not create bound services, so the test hands it the service's binder) whose started
 * commands the test delivers; the system's parts (settings page, permission answers, MediaStore)
 * are played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio260625Test {

    /**
     * Fully qualified name given to setClassName, so the screen is opened by name the way a
     * launcher opens it.
     */
    private static final String SCREEN = "com.prirolio.kpop.kpopringtonesoffline.Audio260625";
    /**
     * Used both as the permission the screen must request and as the one the tests grant, so the
     * strings always match.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * The shadow of this application records started services and routes bindService calls, which
     * several helpers read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio260625> controller;
    private Audio260625 screen;
    /** The track-info tasks the screen starts, run when the test says. */
    private final List<Runnable> background = new ArrayList<>();

    /**
     * The order matters. Media info must be in place before any player prepares. The binder must
     * be registered before the screen binds during creation. The executor must be overridden
     * before the screen starts any task. Only then is the screen opened.
     */
    @Before
    public void setUp() {
        // Every track lasts 2:05 (the host's part: ShadowMediaPlayer needs MediaInfo).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Without this mapping, the screen's bindService would never connect, and playback
        // commands would have no service to reach.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Tasks are queued instead of run, so a test can check the loading state first and then
        // finish the work with runBackground.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        open(new Intent().setClassName(app, SCREEN));
    }

    /**
     * Closes the screen, so its receivers leave the process-wide LocalBroadcastManager, and the
     * player, so later tests do not find it running.
     */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    /** What MainActivity (or the player notification) does: start the screen with the intent. */
    private void open(Intent intent) {
        // setup() carries the activity through create, start, resume and visible, so it is bound
        // and laid out before deliver runs.
        controller = Robolectric.buildActivity(Audio260625.class, intent).setup();
        screen = controller.get();
        deliver();
    }

    /** Hands the commands the screen started to the player, as Android would, then runs the looper. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Only peeks, and stops at the first intent that is not for AudioService, leaving it
        // queued; SetRingtoneService intents therefore remain for runRingtoneService to take.
        while ((started = shadowOf(app).peekNextStartedService()) != null
                && started.getComponent().getClassName().equals(AudioService.class.getName())) {
            // Flags 0 and start id 1 every time; the looper is idled after each intent, because
            // handling one command can post replies or start further commands that the loop then
            // picks up.
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // The child index equals the adapter position here only because all three rows fit and the
        // list sits at its top.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private Menu optionsMenu() {
        // A fresh menu on each call means the checked and visible states come from the screen's
        // current onPrepareOptionsMenu, not from a menu built earlier.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void selectOption(int id) {
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        deliver();
    }

    /** Long-presses the row and taps the entry of its context menu. */
    private void contextAction(int position, String entry) {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long press shows the context menu as a list dialog, which is the latest dialog once
        // the looper has run.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        int i = 0;
        // Matches entries by label. The label must be in the menu, because the search has no other
        // stopping point.
        while (!menu.getListView().getAdapter().getItem(i).toString().equals(entry))
            i++;
        shadowOf(menu).clickOnItem(i);
        deliver();
    }

    private void runBackground() {
        // Taking from the front runs tasks in the order they were started, and a task queued while
        // the loop runs is run too.
        while (!background.isEmpty())
            background.remove(0).run();
        // Results posted back to the main thread, such as filling a dialog, only happen once the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean visible(int id) {
        // INVISIBLE and GONE both count as not visible.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensWithTheTracksAndTheControls() {
        assertEquals("Beeps", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Beep 2", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A short beep, 2", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        // The fixed playlist has no "folder" entry, so there is nothing to refresh.
        assertNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void playsATappedTrackThroughTheService() {
        // The tap only sends a command; deliver is needed for the service to start playing and
        // report back to the screen.
        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Beep 2", text(R.id.track_title));
        // The provider's 125000 ms is 125 s, which is shown as 2:05, and the seek bar's maximum is
        // that duration in ms.
        assertEquals("2:05", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());
        assertTrue(visible(R.id.pause));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());

        click(R.id.next);
        assertEquals("Beep 3", text(R.id.track_title));
        // From Beep 3, two Prev taps step back through Beep 2 to Beep 1.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Beep 1", text(R.id.track_title));

        // Calls the listener directly with fromUser true, as a drag would. 61000 ms is 61 s, shown
        // as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        deliver();
        assertEquals(61000, service.getPosition());
        assertEquals("1:01", text(R.id.time_current));

        selectOption(R.id.stop);
        assertTrue(service.isStopped());
        // After Stop, the title is blank rather than "No track".
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void leavesThePlaybackOfAnotherScreenAloneUntilPlayIsTapped() {
        // Builds a second playlist from another screen's resource arrays and gives it straight to
        // the service, so the player is busy with a playlist this screen does not own.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
        other.path = "Audio260619/playlist_741929_702704_260619";
        other.id = "com.prirolio.kpop.kpopringtonesoffline.Audio260619";
        service.setPlaylist(other.fromResources(app, R.array.Audio260619_track_files, R.array.Audio260619_track_titles,
                R.array.Audio260619_track_descriptions, R.array.Audio260619_track_types).build());
        // The play command goes to the service directly, without this screen being involved.
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        deliver();
        // The screen shows nothing as playing, because the track belongs to the other playlist.
        assertEquals("No track", text(R.id.track_title));
        // Next only moves this screen's cursor while the player is on another playlist.
        click(R.id.next);
        click(R.id.next);
        assertEquals("Chime 1", service.getNowPlayingText());
        // Starting from no track, the two Next taps moved the cursor to Beep 2, and Play switches
        // the player to this screen's list at that cursor.
        click(R.id.play);
        assertEquals("Beep 2", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreSetFromButtonsAndMenuAndKept() {
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageButton play = screen.findViewById(R.id.play);
        // While shuffle is off, the indicator's tint differs from the play button's. Turning
        // shuffle on gives it the same tint.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        // Each tap moves repeat one step in the cycle off, one track, all tracks, off, announced
        // by a toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        selectOption(R.id.repeat_mode_single);

        // Destroys the screen and opens a new instance, so the checks below show that the modes
        // outlive the screen.
        controller.pause().stop().destroy();
        open(new Intent().setClassName(app, SCREEN));
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // Playing a track hands the kept modes to the service, where they are checked.
        row(0).performClick();
        deliver();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        selectOption(R.id.shuffle_mode_off);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertNotEquals(((ImageButton) screen.findViewById(R.id.play)).getColorFilter(),
                ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void afterShuffleTheListShowsTheNewOrderAndTheTappedRowPlays() {
        String first = rowTitle(0);
        // A shuffle may leave the first row in place, so it is repeated, up to 20 times, until the
        // top row differs.
        for (int i = 0; i < 20 && first.equals(rowTitle(0)); i++)
            selectOption(R.id.shuffle_mode_on);
        String shown = rowTitle(0);
        assertNotEquals(first, shown);
        // Tapping the top row must play the track shown there, which proves the list and the
        // player use the same order.
        row(0).performClick();
        deliver();
        assertEquals(shown, text(R.id.track_title));
    }

    @Test
    public void sharesFromTheMenuAndFromARowAndGoesToTheCurrentTrack() {
        selectOption(R.id.share);
        // With nothing playing, the share text names the list rather than a track.
        assertEquals("Listening to Ringtones",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(2).performClick();
        deliver();
        selectOption(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Beep 3", share.getStringExtra(Intent.EXTRA_TEXT));
        // A row's Share uses that row's track (Beep 2), not the one playing (Beep 3).
        contextAction(1, "Share");
        assertEquals("Listening to Beep 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        selectOption(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Rotates the screen. Robolectric keeps its own record of shown dialogs, so the test re-shows
     * the dialog that was open, as Android's managed-dialog restore does.
     */
    private void rotate(int openDialog) {
        // recreate replaces the activity instance, so the field must be refreshed, and deliver
        // lets the new instance rebind and receive state.
        controller.recreate();
        screen = controller.get();
        deliver();
        // The test passes the id of the dialog open before rotation: 2 after the tags have loaded,
        // 3 while the fetch is still queued.
        screen.showDialog(openDialog);
    }

    @Test
    public void showsTheTagsOfATrackAndKeepsThemOnRotation() {
        contextAction(0, "Track info");
        // The fetch is held in the queue, so only the progress dialog is up at this point.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runBackground();
        assertEquals("Beep 1", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("Beeps", dialogText(R.id.album_text));
        assertEquals("2026", dialogText(R.id.year_text));
        assertEquals("A short beep, 1", dialogText(R.id.description_text));
        // An empty field hides its section.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_heading).getVisibility());

        rotate(2);
        assertEquals("Beep 1", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        // An empty queue shows that rotation reused the loaded tags and did not start a new fetch.
        assertTrue(background.isEmpty());
    }

    @Test
    public void keepsTheNowPlayingTextAndRestartsARunningFetchOnRotation() {
        row(1).performClick();
        deliver();
        // The info fetch for Beep 3 is started but not run before the rotation, so the later
        // runBackground finishes a fetch still pending for the new instance.
        contextAction(2, "Track info");
        rotate(3);
        assertEquals("Beep 2", text(R.id.track_title));
        runBackground();
        assertEquals("Beep 3", dialogText(R.id.title_text));
        assertEquals("2026", dialogText(R.id.year_text));
    }

    @Test
    public void thePlayerNotificationReturnsToThisScreen() {
        row(1).performClick();
        deliver();
        controller.pause().stop().destroy();
        // Unwraps the PendingIntent of the service's last foreground notification to get the
        // Intent it would fire.
        Intent back = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        open(back);
        assertEquals("Beeps", screen.getTitle().toString());
        assertEquals("Beep 2", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
    }

    /** Runs the SetRingtoneService the screen started, with MediaStore played by a small provider. */
    private void runRingtoneService() {
        // Fails unless the next started service is SetRingtoneService, so a test knows the screen
        // went past its checks.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent is called directly on the test thread, so the work has finished when it
        // returns.
        Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's switch on the system page for changing system settings. */
    private void setWriteSettings(int mode) {
        // Sets the app-op for this app's uid and package, which is what the write-settings check
        // reads.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsATrackAsRingtoneAfterBothPermissionSteps() {
        // Registers the other test's provider under the MediaStore authority, so the service's
        // inserts and updates succeed.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // With write-settings refused, the screen first shows a dialog explaining the step.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        contextAction(1, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button sends the user to the system page, started for a result.
        Intent settingsPage = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settingsPage.getAction());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Result code 0 is passed and the screen still goes on, because it rechecks the switch
        // itself rather than trusting the code.
        shadowOf(screen).receiveResult(settingsPage, 0, null);

        // The next step is the runtime request for storage, the first permission asked for.
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        runRingtoneService();
        assertEquals("Beep 2 is now your ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both permissions held, the notification and alarm sounds are set straight away.
        contextAction(0, "Set as notification sound");
        runRingtoneService();
        assertEquals("Beep 1 is now your notification sound", ShadowToast.getTextOfLatestToast());
        contextAction(2, "Set as alarm sound");
        runRingtoneService();
        assertEquals("Beep 3 is now your alarm sound", ShadowToast.getTextOfLatestToast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void setsNothingWhenAPermissionIsRefused() {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        contextAction(0, "Set as alarm sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        contextAction(0, "Set as alarm sound");
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied storage request starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusesWhenTheTrackOrTheStorageIsMissing() {
        shadowOf(app).grantPermissions(STORAGE);
        // With storage removed, the screen refuses at once with a toast, before any service is
        // started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextAction(0, "Set as notification sound");
        assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());

        // A screen recreated during the permission step has lost the track it was asked for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());

        // On a device with no phone, the context menu drops "Set as ringtone", so the notification
        // entry moves up to second place.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        row(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        assertEquals("Set as notification sound", menu.getListView().getAdapter().getItem(1).toString());
        // Opening the menu alone starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
