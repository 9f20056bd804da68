/*
 * Drives the tones screen (Audio260635) under Robolectric: it opens the screen as the launcher
 * would, then taps, long-presses and rotates it as a user does, and checks views, toasts, dialogs,
 * shared intents and the player's state. setUp creates one AudioService per test and registers its
 * binder, so the screen's bindService reaches that instance; it also installs the media-store
 * provider from SetRingtoneServiceTest. Started services do not run by themselves here, so
 * runServices drains the application's started-service queue after each user step and hands each
 * intent to the matching service, recording actions and ringtone requests in the shared lists.
 * open must run before any helper that reads screen, and tearDown closes the last screen opened.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Tones screen opened as the launcher opens it, with AudioService bound to it as Android binds
 * it; the services the screen starts are run here, as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio260635Test {

    /**
     * Package name with its trailing dot, put in front of class names, preference file names and
     * extra keys; dropping the last character gives back the bare package name.
     */
    private static final String P = "com.prirolio.kpop.kpopringtonesoffline.";

    /**
     * The Robolectric application shared by the screens, services and shadows of a test; its
     * shadow queues the services and activities that get started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the intents runServices has dispatched, in order; tests search it to prove that a
     * service was or was not started.
     */
    private final List<String> started = new ArrayList<>();
    /**
     * Each SetRingtoneService intent dispatched, so tests can count ringtone requests and read
     * their extras; it stays empty when a step is refused.
     */
    private final List<Intent> ringtoneRequests = new ArrayList<>();
    /**
     * The single AudioService of a test; both the binding and the started commands reach this
     * instance, so its state reflects all the screen asked for.
     */
    private AudioService service;
    /**
     * Controller of the screen opened last, null until open runs; a later open replaces it.
     */
    private ActivityController<Audio260635> controller;
    /**
     * The current activity object; open and recreate reassign it because a recreate builds a new
     * instance.
     */
    private Audio260635 screen;

    @Before
    public void setUp() {
        // Each track lasts a minute (the host's part: ShadowMediaPlayer needs MediaInfo).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Built and created directly rather than started, so no start intent is queued for it.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Registers the service's own binder for the AudioService component, so the screen
        // connects to this very instance and not to a fresh one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        // Serves MediaStore.AUTHORITY from the test provider, so saving a sound and reading the
        // default ringtone resolve through it.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Storage starts mounted; one test later switches it to removed to reach the no-storage
        // branch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A screen left open keeps its window, whose frames would move the clock of later tests. */
    @After
    public void tearDown() {
        // Null when a test never opened the screen.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private void open(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the window and options menu
        // exist before the first check.
        controller = Robolectric.buildActivity(Audio260635.class, intent).setup();
        screen = controller.get();
        // Services the screen started while opening are run at once, so each test begins from
        // their result.
        runServices();
    }

    private Intent launch() {
        // An explicit intent naming only the screen's class, with no action or extras.
        return new Intent().setClassName(app, P + "Audio260635");
    }

    /** Runs what the screen started: AudioService commands and SetRingtoneService requests. */
    private void runServices() {
        // Flushes main-looper work first, so services started from posted tasks are already
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes what it returns, so the loop ends when the queue is empty,
        // and it also picks up services started by the ones it runs.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getAction());
            // The split is made by component class: SetRingtoneService intents are recorded and
            // handled on a freshly built service, and all others go to the shared AudioService.
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                ringtoneRequests.add(intent);
                // onHandleIntent is called directly on the test thread, so the sound is saved
                // before the loop goes on.
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            } else
                service.onStartCommand(intent, 0, 1);
            // Idles after each command, so the screen's reaction, and any service it starts in
            // turn, is seen on the next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void recreate() {
        // Like a rotation, the old activity is destroyed and a new one is built from its saved
        // state; unlike open, no services are run.
        controller.recreate();
        // controller.get now returns the new instance, and without re-reading it the helpers would
        // act on the destroyed one.
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The track the row shows (the screen's own AudioItem). */
    private AudioItem track(int position) {
        // Returns the adapter's own item, so a test can change the uri or type of the very object
        // the screen will use.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private View row(int position) {
        // The position is a child index; it matches the adapter position only while the list shows
        // its rows from the first, as it does with these three rows.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private void click(int id) {
        // Runs whatever services the click started.
        screen.findViewById(id).performClick();
        runServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        // Searches from the decor view, so ids anywhere in the window are found.
        return visible(screen.getWindow().getDecorView(), id);
    }

    private boolean visible(View root, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the row and picks the context-menu entry with that text, as a user does. */
    private void contextMenu(int position, String entry) {
        // The long press must be handled, which brings up the context menu as a dialog.
        assertTrue(row(position).performLongClick());
        // The menu is taken to be the latest dialog, cast to the framework AlertDialog, whose list
        // holds the entry texts.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++)
            if (entries.getAdapter().getItem(i).toString().equals(entry)) {
                // With a null view, performItemClick still fires the list's item-click listener
                // for index i, as a tap on that entry would.
                entries.performItemClick(null, i, i);
                return;
            }
        // Reached only when no entry matches exactly, so a renamed or hidden entry fails the test
        // here.
        throw new AssertionError("no entry " + entry);
    }

    private List<String> contextMenuEntries(int position) {
        // The result is not checked, because this helper is also used when an entry is expected to
        // be absent.
        row(position).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView entries = ((AlertDialog) menu).getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++)
            texts.add(entries.getAdapter().getItem(i).toString());
        // Dismissed so the menu does not stay the latest dialog for later steps.
        menu.dismiss();
        return texts;
    }

    private Dialog finishTrackInfo() throws Exception {
        // Blocks until the screen's tag-reading task ends; it needs a started fetch, and fails
        // when metadataTask is null.
        screen.metadataTask.get();
        // Idles so the result the task posts can replace the progress dialog with the info dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private String sharedText(Activity activity) {
        // Takes the next started activity off the queue, so each share is read once and in order.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Taps OK in the screen's confirm dialog. */
    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the work posted by the OK button has run before the test looks at what was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setCanWriteSettings(boolean allowed) {
        // WRITE_SETTINGS is set through app ops for this uid and package; MODE_ERRORED makes it
        // refused, which sends the screen to the manage-write-settings page.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void opensWithItsTracksAndTheIdlePlayerBar() {
        open(launch());
        assertEquals("Tones", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The screen lists three tones, Tone 1 to Tone 3, one row each.
        assertEquals(3, list.getChildCount());
        assertEquals("Tone 2", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A plain tone, 2", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        // With no track loaded, the bar shows the placeholder title, a zero total and a disabled
        // seek bar.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        // No "folder" track: the list is built at once, no manager is asked and there is no refresh.
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.share).isVisible());
        // The recorded actions are searched as one joined string, so any action containing that
        // name would count.
        assertFalse(started.toString().contains("PlaylistManager"));
    }

    @Test
    public void playsTheTappedTrackAndDrivesThePlayer() {
        open(launch());
        // A row tap alone runs no services; runServices delivers the play command to the shared
        // service.
        row(1).performClick();
        runServices();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone 2", text(R.id.track_title));
        // The media info provider gives each track 60000 ms, shown as 1:00 and used as the seek
        // bar maximum.
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(60000, seekBar.getMax());
        assertTrue(visible(R.id.pause));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertTrue(visible(R.id.pause));

        click(R.id.next);
        assertEquals("Tone 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 2", text(R.id.track_title));

        // fromUser true makes this read as a drag, so the screen seeks the service; 30000 ms is
        // shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        // Stop is an options-menu item, not a button, and after it the title is empty rather than
        // the placeholder text.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        runServices();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    /** How many of eight half-second looks over two seconds find the current time shown. */
    private int timeShownOfEight() {
        int shown = 0;
        for (int i = 0; i < 8; i++) {
            // idleFor moves the fake clock by 500 ms and runs the tasks due in that time, so
            // blinking driven by posted tasks is sampled at fixed points.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (visible(R.id.time_current))
                shown++;
        }
        return shown;
    }

    @Test
    public void theTimeBlinksWhilePausedAndStaysWhilePlaying() {
        open(launch());
        row(0).performClick();
        runServices();
        // Playing, the time is seen at all eight looks; paused, at four of them, which is what a
        // time shown and hidden in turn from one half-second look to the next gives.
        assertEquals(8, timeShownOfEight());
        click(R.id.pause);
        assertEquals(4, timeShownOfEight());
        click(R.id.play);
        assertEquals(8, timeShownOfEight());
    }

    @Test
    public void shuffleAndRepeatAreShownToldAndKeptAcrossARestart() {
        open(launch());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // The menu sets repeat back to single after the indicator had cycled to all, and that last
        // choice is what must survive.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        // Destroyed by hand, so the next open builds a new screen that has to read the modes back
        // from storage.
        controller.pause().stop().destroy();

        open(launch());
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // From single, a tap goes to all, as it did in the first session.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));
        // The repeat mode is stored by enum name under REPEAT_MODE, in a preferences file named
        // after AudioActivity rather than this screen.
        assertEquals("OFF", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void afterShuffleTheListShowsTheNewOrderAndTheTappedRowPlays() {
        open(launch());
        String first = rowTitle(0);
        // A shuffle can leave the first row unchanged, so it is retried up to 20 times until the
        // first title differs; the assertion fails only if all 20 keep it.
        for (int i = 0; i < 20 && first.equals(rowTitle(0)); i++) {
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            runServices();
        }
        String shown = rowTitle(0);
        assertNotEquals(first, shown);
        // The tap must play the title now shown in that row, not the track that held the position
        // before.
        row(0).performClick();
        runServices();
        assertEquals(shown, text(R.id.track_title));
    }

    @Test
    public void theOptionsMenuSharesAndFindsNoCurrentTrack() {
        open(launch());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // With nothing playing, the shared text is generic; once Tone 3 plays, it names the track.
        assertEquals("Listening to Ringtones", sharedText(screen));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        row(2).performClick();
        runServices();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Tone 3", sharedText(screen));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() throws Exception {
        open(launch());
        contextMenu(0, "Track info");
        // A progress dialog shows while the tags are read in the background.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = finishTrackInfo();
        // Dialog id 3 is the progress dialog, and it is gone once the info shows.
        assertNull(shadowOf(screen).getDialogById(3));
        View view = info.getWindow().getDecorView();
        assertEquals("Tone 1", ((TextView) view.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) view.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2026", ((TextView) view.findViewById(R.id.year_text)).getText().toString());
        assertEquals("A plain tone, 1", ((TextView) view.findViewById(R.id.description_text)).getText().toString());
        // The stream status field stays hidden for this track, which is not a live stream.
        assertFalse(visible(view, R.id.shoutcast_text));
        // The fetch is over, so it is not started again after a rotation.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The GettingTrackInfo key is absent from the saved state, which marks no fetch as
        // pending.
        assertFalse(state.containsKey("GettingTrackInfo"));
    }

    @Test
    public void trackInfoOfAMissingTrackShowsTheItemAloneAndNoPendingTrackIsToldSo() {
        open(launch());
        // Points the screen's own item at a file that does not exist, so the tags cannot be read.
        track(1).uri = "gone.mp3";
        contextMenu(1, "Track info");
        // There is no metadataTask to wait on here; idling alone brings up the info dialog built
        // from the item.
        shadowOf(Looper.getMainLooper()).idle();
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone 2", ((TextView) view.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A plain tone, 2", ((TextView) view.findViewById(R.id.description_text)).getText().toString());
        // Fields that only the tags could fill are hidden, together with their heading.
        assertFalse(visible(view, R.id.artist_text));
        assertFalse(visible(view, R.id.artist_heading));
        assertFalse(visible(view, R.id.year_text));

        // Showing the progress dialog by hand with nothing pending gives a toast, and no dialog is
        // kept under id 3.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // A local server on a port picked by the system answers each request with 404 and counts
        // it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            open(launch());
            AudioItem item = track(0);
            // The screen's first item becomes a live stream at this server, so track info asks the
            // server for a status page.
            item.type = AudioItem.TrackType.LIVE_STREAM;
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            contextMenu(0, "Track info");
            View view = finishTrackInfo().getWindow().getDecorView();
            assertEquals("Tone 1", ((TextView) view.findViewById(R.id.title_text)).getText().toString());
            assertFalse(visible(view, R.id.shoutcast_text));

            contextMenu(0, "Track info");
            // The failed status page is remembered for this item, so no new fetch task is started.
            assertNull(screen.metadataTask);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Two info requests reach the server only once.
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setsTheTrackAsRingtoneAfterTheSettingsAndStorageSteps() {
        setCanWriteSettings(false);
        open(launch());
        contextMenu(0, "Set as ringtone");
        confirm();
        // The refused setting makes OK open the system settings page for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // P without its trailing dot is the package name, giving the data
        // package:com.prirolio.kpop.kpopringtonesoffline.
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());

        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returning from settings with both grants in place goes straight on to saving the sound.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        runServices();
        assertEquals("Tone 1 is now your ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ringtoneRequests.size());
        // The folder extra carries the screen's class name, Audio260635.
        assertEquals("Audio260635", ringtoneRequests.get(0).getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        // The default ringtone now points at a sound in the provider registered in setUp.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // There is no confirm step this time: with both grants already in place, the request goes
        // straight to the service.
        contextMenu(1, "Set as notification sound");
        runServices();
        assertEquals("Tone 2 is now your notification sound", ShadowToast.getTextOfLatestToast());
        contextMenu(2, "Set as alarm sound");
        runServices();
        assertEquals("Tone 3 is now your alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedStepSetsNothing() {
        setCanWriteSettings(false);
        open(launch());
        contextMenu(0, "Set as alarm sound");
        confirm();
        // Cancelling the settings page ends the chain before storage access is requested.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        setCanWriteSettings(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(0, "Set as alarm sound");
        // With the rationale flag set, the screen first explains why storage is needed, and its
        // negative button ends the chain without asking.
        assertEquals("Storage access is needed to save the sound", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        contextMenu(0, "Set as alarm sound");
        // This time OK on the explanation leads to the permission request, made with request code
        // 3.
        confirm();
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, so no SetRingtoneService request follows.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        runServices();
        assertTrue(ringtoneRequests.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted but not mounted, so the screen stops with a toast that names the kind
        // of sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, "Set as notification sound");
        runServices();
        assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        assertTrue(ringtoneRequests.isEmpty());

        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; without a phone, the ringtone entry is
        // not offered.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setPhoneType(0);
        assertFalse(contextMenuEntries(0).contains("Set as ringtone"));
    }

    @Test
    public void sharesATrackFromItsRow() {
        open(launch());
        // Sharing from a row's context menu gives the same text as sharing a playing track from
        // the options menu.
        contextMenu(2, "Share");
        assertEquals("Listening to Tone 3", sharedText(screen));
    }

    @Test
    public void keepsTheTrackInfoOnRotationAndTheNotificationReturnsHere() throws Exception {
        open(launch());
        contextMenu(0, "Track info");
        // The fetch is let finish before the rotation, so the info dialog itself is what has to
        // come back.
        finishTrackInfo();
        recreate();
        // Robolectric does not restore managed dialogs, so the restore's showDialog is made here.
        screen.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        // The restored info dialog still holds the tags read before the rotation.
        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());

        // Rotated while the info is still being read: the new screen reads it again.
        info.dismiss();
        // The rotation comes before finishTrackInfo, so the fetch is still pending when the state
        // is saved.
        contextMenu(1, "Track info");
        recreate();
        screen.showDialog(3);
        // finishTrackInfo waits on the new screen's task, started again after the rotation.
        assertEquals("Tone 2", ((TextView) finishTrackInfo().findViewById(R.id.title_text)).getText().toString());

        row(2).performClick();
        runServices();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent is what tapping it would send, and it is reopened here
        // as a new screen.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        controller.pause().stop().destroy();
        // open runs services again, and the new screen must show the track the service is still
        // playing.
        open(back);
        assertEquals("Tone 3", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertTrue(visible(R.id.pause));
    }

    @Test
    public void rotatedWhileTheTagsAreReadAndTheManagerLoadsItShowsTheTracksOwnInfo() {
        open(launch());
        contextMenu(1, "Track info");
        // A LOADING status for the manager is written before the rotation, so the new screen
        // starts while its playlist is not back yet.
        app.getSharedPreferences(P + "Audio260635.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        recreate();
        // Android prepares the restored progress dialog before the playlist is back.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Even with the playlist still loading, the info shown is Tone 2's, the track asked for
        // before the rotation.
        assertEquals("Tone 2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
