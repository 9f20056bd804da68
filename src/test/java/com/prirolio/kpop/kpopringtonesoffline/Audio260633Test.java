/*
 * Runs the Notifications screen (Audio260633) against a real AudioService, a real playlist manager
 * and the ringtone service under Robolectric. runServices routes each started intent by component
 * name. Manager intents go to a new Audio260633_PlaylistManager, ringtone intents to a new
 * SetRingtoneService, and any other intent to the shared player unless its action ends in
 * "action.START". turn imitates a rotation: it saves state to a Bundle, builds a new screen from
 * it, and can reshow a managed dialog at the point Android restores it. tearDown destroys the
 * screen and the player and clears the static playlists of both the manager and AudioService, so
 * nothing leaks into the next test.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen Audio260633 opened as the launcher opens it, the player service bound to it, and
 * what it starts run as Android would: its playlist manager, the player's commands and the
 * ringtone service. Every track lasts one second (ShadowMediaPlayer MediaInfo, the host's part).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio260633Test {

    private static final String P = "com.prirolio.kpop.kpopringtonesoffline.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so tearDown can destroy the service.
     */
    private ServiceController<AudioService> player;
    private AudioService service;
    private ActivityController<Audio260633> controller;
    private Audio260633 screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Without this reset, a playlist left in the manager by an earlier test would be reused,
        // and the screen would skip the expansion the tests expect.
        Audio260633_PlaylistManager.setCurrentPlaylist(null);
        player = Robolectric.buildService(AudioService.class).create();
        service = player.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** The manager's and the player's static state would outlive this test. */
    @After
    public void tearDown() {
        // Destroying the screen unregisters its receivers before the next test builds another.
        controller.pause().stop().destroy();
        player.destroy();
        Audio260633_PlaylistManager.setCurrentPlaylist(null);
        // A static field on the player, cleared directly because it is not covered by the
        // manager's reset.
        AudioService.managerPlaylist = null;
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio260633.class, intent).setup();
        screen = controller.get();
        // Runs what the new screen started, so its list is loaded or expanded before the test goes
        // on.
        runServices();
    }

    /** With the intent MainActivity sends. */
    private void open() {
        open(new Intent().setClassName(app, P + "Audio260633"));
    }

    /**
     * A rotation: the state saved, the screen destroyed and created anew from it. Robolectric
     * does not restore managed dialogs, so the dialog left open (0: none) is shown again at the
     * point Android restores it.
     */
    private void turn(int openDialog) {
        Bundle state = new Bundle();
        // State is saved before the old screen is torn down. The same Bundle then feeds create,
        // restoreInstanceState and postCreate of the new screen.
        controller.saveInstanceState(state).pause().stop().destroy();
        // Reuses the old screen's intent, as a rotated activity keeps the intent it was started
        // with.
        controller = Robolectric.buildActivity(Audio260633.class, screen.getIntent())
                .create(state).start().restoreInstanceState(state);
        screen = controller.get();
        if (openDialog != 0)
            screen.showDialog(openDialog);
        controller.postCreate(state).resume().visible();
        runServices();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the screen started, in order, as Android would. */
    private void runServices() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            // Each manager intent gets a freshly created manager, so consecutive runs share only
            // its static playlist.
            if (name.endsWith("_PlaylistManager"))
                Robolectric.buildService(Audio260633_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            else if (name.endsWith("SetRingtoneService"))
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            else if (!intent.getAction().endsWith("action.START"))
                service.onStartCommand(intent, 0, 1);
        }
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches the whole window, so the same text helper also works on views found inside
        // dialogs.
        return text(screen.getWindow().getDecorView(), id);
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private List<String> contextMenu(int position, String entry) {
        // Only laid-out rows can be long-pressed this way.
        row(position).performLongClick();
        idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        // Collects every entry title and clicks the one equal to entry. An entry that matches
        // nothing just returns the titles, which is how the phone-type check reads the menu.
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
            if (titles.get(i).equals(entry))
                shadowOf(entries).performItemClick(i);
        }
        // Lets whatever the clicked entry posts run before returning.
        idle();
        return titles;
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog was dismissed, so callers always work on a showing dialog.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps a button of the latest confirmation dialog. */
    private void button(int which) {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this uid and package: MODE_ALLOWED when allowed,
        // otherwise MODE_ERRORED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void opensWithTheTracksItsManagerExpandsAndTheMusicControls() {
        open();
        assertEquals("Notifications", screen.getTitle().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // No saved list yet: the manager expands the arrays, its "more" folder into its tracks.
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Notification 2", text(row(1), R.id.row_title));
        assertEquals("A notification blip, 2", text(row(1), R.id.row_description));
        // The fifth track comes from the folder and keeps its relative path as its uri.
        assertEquals("more/notification_5.mp3", service.getPlaylist().getUri(4));

        // The refresh action expands it again, with the spinner until the manager is done.
        Menu options = shadowOf(screen).getOptionsMenu();
        // Clicked without running services, so the manager's EXPAND is still queued and the
        // spinner can be checked mid-refresh.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(options.findItem(R.id.refresh).isActionViewExpanded());
        // peek leaves the intent in the queue, so the runServices call below still runs it and
        // collapses the spinner.
        assertEquals(P + "Audio260633.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        runServices();
        assertFalse(options.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void playsTheTappedTrackThroughTheMusicControls() {
        open();
        row(1).performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Notification 2", text(R.id.track_title));
        // The 1000 ms duration shows as 0:01, and the seek bar's maximum equals it.
        assertEquals("0:01", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // A user seek while paused moves the player to 500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle();
        assertEquals(500, service.getPosition());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Greater than or equal, because playback may already have moved past the seek point.
        assertTrue(service.getPosition() >= 500);

        click(R.id.next);
        assertEquals("Notification 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Notification 2", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreShownToldAndKeptAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Closes the screen and opens a new one; the modes must come back from what was stored.
        controller.pause().stop().destroy();
        open();
        Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        // The service's playlist also carries the restored repeat mode.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void afterShuffleTheListShowsTheNewOrderAndTheTappedRowPlays() {
        open();
        String first = text(row(0), R.id.row_title);
        // Reshuffles up to 20 times until row 0 changes, because one shuffle can keep the same
        // first track.
        for (int i = 0; i < 20 && first.equals(text(row(0), R.id.row_title)); i++)
            menu(R.id.shuffle_mode_on);
        String shown = text(row(0), R.id.row_title);
        assertNotEquals(first, shown);
        row(0).performClick();
        runServices();
        assertEquals(shown, text(R.id.track_title));
    }

    @Test
    public void sharesTheTrackAndHasNoCurrentTrackToGoTo() {
        open();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With nothing played yet, the text falls back to "Ringtones".
        assertEquals("Listening to Ringtones", share.getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        runServices();
        menu(R.id.share);
        assertEquals("Listening to Notification 1",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The context-menu share names the long-pressed row's track, not the one that is playing.
        contextMenu(2, "Share");
        assertEquals("Listening to Notification 3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheTagsOfATrackAndKeepsThemWhenTurned() {
        open();
        List<Runnable> fetches = new ArrayList<>();
        // Holds background work in a list instead of running it, so the progress dialog can be
        // checked before the fetch is run by hand.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        contextMenu(0, "Track info");
        assertTrue(dialog() instanceof ProgressDialog);
        // Runs the held fetch; the idle then delivers its result, which replaces the progress
        // dialog with the info dialog.
        fetches.get(0).run();
        idle();
        View info = dialog().findViewById(R.id.scrollview);
        assertEquals("Notification 1", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("2026", text(info, R.id.year_text));
        assertEquals("A notification blip, 1", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The pending item is cleared once the info arrives, so a later rotation starts no new
        // fetch.
        assertNull(screen.pendingInfoItem);

        // Turning with info dialog 2 open: the reshown dialog belongs to the new screen and keeps
        // the tags.
        turn(2);
        assertEquals(screen, dialog().getOwnerActivity());
        assertEquals("Tone Maker", text(dialog().findViewById(R.id.scrollview), R.id.artist_text));
    }

    @Test
    public void aFetchUnderWayWhenTurnedIsDoneAgain() {
        open();
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        contextMenu(1, "Track info");
        // One fetch was queued and never run, so it is still under way when the screen turns.
        assertEquals(1, held.size());
        // Turning with progress dialog 3 open makes the new screen fetch the saved pending track
        // again.
        turn(3);
        // The pending track was saved and fetched again; its list was not loaded yet, so the
        // asset is not found and the dialog shows the track's own texts.
        View info = dialog().findViewById(R.id.scrollview);
        assertEquals("Notification 2", text(info, R.id.title_text));
        assertEquals("A notification blip, 2", text(info, R.id.description_text));
        assertNull(screen.pendingInfoItem);
    }

    @Test
    public void aTrackThatCannotBeReadShowsItsOwnTextsAndAnEmptyFetchTheToast() throws Exception {
        // A saved playlist, loaded by the manager, with a track whose asset is not shipped.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
        // The path and id are set as fields before expanding, and the result is saved under the
        // file name the manager loads.
        saved.path = "Audio260633/playlist_741929_702704_260633";
        saved.id = P + "Audio260633";
        new Playlist.PlaylistFile(saved.expand(new String[] {"gone.mp3"}, new String[] {"Gone"},
                new String[] {"Not shipped"}, new String[] {"asset"}).build()).save(app, "Audio260633_playlist.json");
        open();
        // Row 0 shows the saved entry, so the saved list was loaded in place of the arrays.
        assertEquals("Gone", text(row(0), R.id.row_title));

        contextMenu(0, "Track info");
        // With the asset missing, the fetch fails at once and the info dialog shows the item's own
        // texts.
        View info = dialog().findViewById(R.id.scrollview);
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("Not shipped", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // Showing the progress dialog again with nothing pending ends in the error toast.
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsASoundAfterTheWriteSettingsAndStorageSteps() {
        // Registers the MediaStore provider and reports storage as mounted, so the set-sound steps
        // can reach the ringtone service.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        open();
        contextMenu(0, "Set as ringtone");
        // OK on the write-settings explanation opens the system settings screen for this package.
        button(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        allowWriteSettings(true);
        // The settings screen returns RESULT_OK with the app op now allowed, so the storage
        // request follows.
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs the SetRingtoneService that the storage grant started.
        runServices();
        assertEquals("Notification 1 is now your ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // Both permissions held: the sound is set at once.
        contextMenu(1, "Set as notification sound");
        runServices();
        assertEquals("Notification 2 is now your notification sound", ShadowToast.getTextOfLatestToast());
        contextMenu(2, "Set as alarm sound");
        runServices();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void setsNothingWhenAPermissionOrTheStorageIsMissing() {
        open();
        // Storage refused after the explanation.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(1, "Set as notification sound");
        button(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Write settings refused.
        allowWriteSettings(false);
        contextMenu(0, "Set as ringtone");
        // Cancel on the write-settings explanation, which must open no settings screen.
        button(DialogInterface.BUTTON_NEGATIVE);
        // Only the storage request went out; no settings screen.
        assertEquals(request.requestCode, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        // Robolectric records the permission request as an activity started for a result, so only
        // that entry was queued and nothing follows it.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertNull(shadowOf(app).getNextStartedService());

        // No external storage.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is reported as removed while both permissions are held, so the screen stops with
        // a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(2, "Set as alarm sound");
        assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // A device that is no phone offers no ringtone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // An empty entry clicks nothing; only the listed titles are checked, and without phone
        // service there is no ringtone entry.
        assertFalse(contextMenu(0, "").contains("Set as ringtone"));
    }

    @Test
    public void keepsPlayingWhenTurnedAndWhenReopenedFromThePlayerNotification() {
        open();
        row(1).performClick();
        runServices();
        // A rotation with no dialog open; playback and the shown track must survive it.
        turn(0);
        assertEquals("Notification 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        Intent fromNotification = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        // Closes the screen first, so the notification's intent opens a new one instead of
        // reaching the old one.
        controller.pause().stop().destroy();
        open(fromNotification);
        assertEquals(Audio260633.class.getName(), fromNotification.getComponent().getClassName());
        assertTrue(service.isPlaying());
        // The player keeps index 1, so reopening did not restart the list.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Notification 2", text(R.id.track_title));
    }
}
