/*
 * Drives the Bells screen, whose playlist comes from a playlist manager service, end to end under
 * Robolectric. Each test opens the activity and calls runStarted, which runs every started intent
 * through the playlist manager, SetRingtoneService or the shared AudioService, idling the main
 * looper after each, until none are left, so chains of services complete. setUp clears the static
 * playlists so tests do not leak state, and tearDown destroys the last screen. AsyncTasks are not
 * made inline here, so contextMenu blocks on the screen's pending task. One test serves a live
 * stream URI from a local HTTP server.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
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
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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

import java.net.InetSocketAddress;

/**
 * The Bells screen (Audio260622) opened as the launcher opens it, with the player service bound
 * and the playlist manager, player and ringtone service run on the intents the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio260622Test {

    /**
     * Package prefix for component names, actions and the playlist manager's id.
     */
    private static final String P = "com.prirolio.kpop.kpopringtonesoffline.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per test, reached both through the registered binder and by runStarted.
     */
    private AudioService service;
    private ActivityController<Audio260622> controller;
    /**
     * The current activity; reassigned after recreate or reopen, since the old instance is gone.
     */
    private Audio260622 screen;

    @Before
    public void setUp() {
        // Every track lasts 90 s (the host's part: ShadowMediaPlayer needs MediaInfo).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Both statics outlive an activity, so a playlist left by an earlier test would otherwise
        // be picked up by the next.
        Audio260622_PlaylistManager.setCurrentPlaylist(null);
        AudioService.managerPlaylist = null;
        service = Robolectric.buildService(AudioService.class).create().get();
        // The binder wraps the test's own service instance, so the screen controls the object the
        // assertions read.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new ServiceBinder<>(service));
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Stops the screen, so its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        // Destroys whichever screen the test left open; tests that destroy mid-way reopen, so the
        // controller is live here.
        controller.pause().stop().destroy();
    }

    /** Opens the screen with the intent the launcher sends, and runs what it starts. */
    private void open(Intent intent) {
        // setup() runs the lifecycle, then runStarted runs the manager's expand or load so the
        // list is filled before any assertion.
        controller = Robolectric.buildActivity(Audio260622.class, intent).setup();
        screen = controller.get();
        runStarted();
    }

    private void open() {
        open(new Intent().setClassName(app, P + "Audio260622"));
    }

    /** Runs the services the screen started (and those they start) until none is left. */
    private void runStarted() {
        // Idling first queues intents started from work the screen posted.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services started during a run join the same queue, so a manager run that starts the
        // player is handled in this loop; intents for other components are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(P + "Audio260622_PlaylistManager"))
                Robolectric.buildService(Audio260622_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(P + "SetRingtoneService"))
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(P + "AudioService"))
                service.onStartCommand(intent, 0, 1);
            // Idle between runs so each service's replies reach the screen before the next intent
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        // Measures and lays out the list at a fixed 480 by 1600 px before reading a child, so the
        // index refers to a laid-out row after any adapter change.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Looks up from the decor view, covering the whole window of the screen.
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        // Each click is followed by runStarted, so the intent it started has taken effect when the
        // call returns.
        screen.findViewById(id).performClick();
        runStarted();
    }

    private void menu(int id) {
        // Menu clicks are followed by runStarted, like button clicks.
        shadowOf(screen).clickMenuItem(id);
        runStarted();
    }

    @Test
    public void opensWithTheTitleTheExpandedTracksAndTheControls() {
        open();
        assertEquals("Bells", screen.getTitle().toString());
        // Five rows come from the manager's expansion of the shipped arrays, after which its
        // status reads SAVED.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Bell 1", text(row(0), R.id.row_title));
        assertEquals("A ringing bell, 1", text(row(0), R.id.row_description));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(PlaylistStatus.SAVED, Audio260622_PlaylistManager.getStatus(screen));
        // The refresh action expands the playlist again.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Peeking leaves the EXPAND intent queued, so runStarted still runs it and the list is
        // rebuilt with five rows.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(P + "Audio260622.PlaylistManager.action.EXPAND", expand.getAction());
        runStarted();
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt() {
        open();
        row(1).performClick();
        runStarted();
        assertTrue(service.isPlaying());
        assertEquals("Bell 2", text(R.id.track_title));
        // 90000 ms shows as "1:30": 90 s is 1 minute and 30 seconds.
        assertEquals("1:30", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(90000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());

        click(R.id.next);
        assertEquals("Bell 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Bell 2", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user seek to 61000 ms: 61 s is 1 minute and 1 second, shown as "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(61000, service.getPosition());
        assertEquals("1:01", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        // After stop the title is "" rather than the opening "No track", and the current time is
        // back to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void optionsMenuSharesAndGoesToTheCurrentTrack() {
        open();
        menu(R.id.share);
        // With no track played the share text falls back to "Listening to Ringtones".
        assertEquals("Listening to Ringtones",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        runStarted();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bell 1", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() {
        open();
        // Button and menu changes are mixed: shuffle on, repeat one, repeat all, shuffle off, then
        // shuffle on again, ending in SHUFFLE and ALL_TRACKS.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(R.id.indicator_repeat));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        controller.pause().stop().destroy();
        // After destroy and reopen the service still holds both modes, and the next repeat tap
        // from ALL_TRACKS turns repeat off with the plain repeat icon.
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawable(R.id.indicator_repeat));
    }

    @Test
    public void afterShuffleTheListShowsTheNewOrderAndTheTappedRowPlays() {
        open();
        String first = text(row(0), R.id.row_title);
        // Shuffle is reapplied up to 20 times because one pass can leave row 0 unchanged.
        for (int i = 0; i < 20 && first.equals(text(row(0), R.id.row_title)); i++)
            menu(R.id.shuffle_mode_on);
        String shown = text(row(0), R.id.row_title);
        assertNotEquals(first, shown);
        // The tapped first row must play the title shown there after shuffling.
        row(0).performClick();
        runStarted();
        assertEquals(shown, text(R.id.track_title));
    }

    /** Long-presses the row and picks the context menu entry with that title; waits for a lookup it starts. */
    private void contextMenu(int position, String entry) throws Exception {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                // Clicking with the entry's view fires the list's item listener; a lookup started
                // by the choice is then awaited with get() so its result is ready, and runStarted
                // delivers the posted completion and any started service.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                if (screen.pendingTask != null)
                    screen.pendingTask.get();
                runStarted();
                return;
            }
        }
        // Reached only when no entry has that label.
        throw new AssertionError("no entry " + entry);
    }

    @Test
    public void contextMenuShowsTrackInfoWithTheFileTagsAndShares() throws Exception {
        open();
        contextMenu(0, "Track info");
        // The progress dialog, then the info dialog (Robolectric's removeDialog does not dismiss).
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Bell 1", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("2026", text(info, R.id.year_text));
        assertEquals("A ringing bell, 1", text(info, R.id.description_text));
        // The pending track is cleared once the lookup has filled the dialog.
        assertNull(screen.pendingTrack);

        contextMenu(1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bell 2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAMissingTrackShowsTheItemAlone() throws Exception {
        // A saved playlist naming a track no longer shipped is loaded instead of expanded.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The expander is set up with this screen's playlist path and id before a one-entry
        // playlist is saved under the screen's playlist file name.
        expander.path = "Audio260622/playlist_741929_702704_260622";
        expander.id = P + "Audio260622";
        new Playlist.PlaylistFile(expander.expand(new String[] {"gone.mp3"}, new String[] {"Gone"},
                new String[] {"Not shipped"}, new String[] {"asset"}).build()).save(app, "Audio260622_playlist.json");
        open();
        // The saved file is loaded instead of expanding the shipped arrays, so the list holds just
        // that one entry.
        assertEquals(1, list().getAdapter().getItemCount());
        contextMenu(0, "Track info");
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Gone", text(info, R.id.title_text));
        // The asset cannot be read, so the artist row is hidden and only the item's own title and
        // description show.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Not shipped", text(info, R.id.description_text));
        // Dialog 3 with no lookup pending gives up with a toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamWithoutStatusPageIsNotQueriedAgain() throws Exception {
        final int[] requests = {0};
        // Port 0 takes any free port, read back for the stream URI; each request is counted and
        // answered 404 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests[0]++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.path = "Audio260622/playlist_741929_702704_260622";
            expander.id = P + "Audio260622";
            new Playlist.PlaylistFile(expander.expand(new String[] {uri}, new String[] {"Radio"},
                    new String[] {"On air"}, new String[] {"live"}).build()).save(app, "Audio260622_playlist.json");
            open();
            contextMenu(0, "Track info");
            // The failed lookup records the stream's URI in lastBadHtml, and the dialog still
            // shows the item's title.
            assertEquals(uri, screen.lastBadHtml);
            assertEquals("Radio", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
            contextMenu(0, "Track info");
            // The second Track info choice makes no new request, so the count stays at 1.
            assertEquals(1, requests[0]);
        } finally {
            // Stopped in finally so the server is released even when an assertion fails.
            server.stop(0);
        }
    }

    private void setWriteSettings(boolean allowed) {
        // MODE_ERRORED makes write settings read as not allowed; MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void answerStoragePermission(int requestCode, boolean grant) {
        // Checks the screen asked with the expected request code (1 for the ringtone, 2 for the
        // notification sound in these tests).
        assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        if (grant)
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is fed by hand, since Robolectric does not answer permission requests, then
        // runStarted runs the ringtone service it may start.
        screen.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        runStarted();
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsThenStorage() throws Exception {
        setWriteSettings(false);
        open();
        contextMenu(1, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result is delivered, so the flow continues to the storage
        // request.
        setWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        answerStoragePermission(1, true);
        assertEquals("Bell 2 is now your ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void refusedStoragePermissionSetsNothing() throws Exception {
        setWriteSettings(true);
        open();
        contextMenu(2, "Set as notification sound");
        // A denied storage answer must leave the notification sound unset.
        answerStoragePermission(2, false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Once granted, the alarm sound is set at once.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage already granted, the alarm choice sets the sound without asking again.
        contextMenu(2, "Set as alarm sound");
        assertEquals("Bell 3 is now your alarm sound", ShadowToast.getTextOfLatestToast());
        // Without external storage the screen refuses before starting the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(2, "Set as notification sound");
        assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void rotationKeepsTheTitleAndTheInfoDialog() throws Exception {
        open();
        // Row 1 plays while row 0's info is open, so after recreation the player title and the
        // info dialog name different tracks.
        row(1).performClick();
        runStarted();
        contextMenu(0, "Track info");
        controller.recreate();
        screen = controller.get();
        runStarted();
        assertEquals("Bell 2", text(R.id.track_title));
        // Android shows the managed dialog 2 again; Robolectric does not restore managed dialogs.
        assertTrue(screen.showingTrackInfo);
        // Showing dialog 2 again must build the info dialog for the new activity, still for Bell 1
        // with its tags.
        screen.showDialog(2);
        assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Bell 1", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
    }

    @Test
    public void playerNotificationReturnsToThisScreen() {
        open();
        row(1).performClick();
        runStarted();
        // Pausing first checks that reopening from the notification leaves a paused track paused
        // on this playlist.
        click(R.id.pause);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        controller.pause().stop().destroy();
        open(back);
        // Paused on this playlist, the track is not restarted.
        assertTrue(service.isPaused());
        assertEquals("Bell 2", text(R.id.track_title));
        // Stopped, the notification's track plays.
        menu(R.id.stop);
        controller.pause().stop().destroy();
        open(back);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    private int drawable(int id) {
        // Returns the drawable resource the indicator image was created from.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rotatedWhileTheTagsAreReadBeforeThePlaylistLoadsItShowsTheTracksOwnInfo() {
        open();
        // From here tasks are dropped, so the tag lookup started below never finishes.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        row(0).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if ("Track info".equals(items.getAdapter().getItem(i).toString()))
                items.performItemClick(null, i, i);
        controller.recreate();
        screen = controller.get();
        // Android prepares the restored progress dialog before the playlist is loaded again.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bell 1", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
    }
}
