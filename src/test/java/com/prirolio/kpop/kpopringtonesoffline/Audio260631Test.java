/*
 * Drives the melodies screen under Robolectric with a real playlist manager and a real bound
 * player, and feeds each service intent the screen starts to the matching instance, so screen,
 * manager and player talk to each other as on a device. setUp clears the manager's current
 * playlist, gives every media source a one-second duration, creates both services and registers
 * the player's binder. open builds the screen and then drains the started services, recording each
 * action's last segment in started. The tests cover the first opening (expand, then save), the
 * saved list on the next opening, playback of a tapped row, the track-info dialogs, and the
 * fallbacks when an asset is missing or the lookup is lost on recreation.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The melodies screen opened as the launcher opens it; the services it starts are run here as
 * Android would run them (the manager's intents on the manager, the player's on the bound player).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio260631Test {

    /**
     * The package prefix. It builds the screen's class name and the bind action, and it is also
     * the start of the playlist id the player is expected to hold.
     */
    private static final String P = "com.prirolio.kpop.kpopringtonesoffline.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last dot-separated segment of each action run by runStartedServices, in run order. Tests
     * compare its toString, for example "[LOAD, EXPAND]".
     */
    private final List<String> started = new ArrayList<>();
    private Audio260631_PlaylistManager manager;
    private AudioService player;
    private ActivityController<Audio260631> controller;

    @Before
    public void setUp() {
        // Resets the manager's current playlist through its static setter, so a list left by an
        // earlier test in the same process is not reused.
        Audio260631_PlaylistManager.setCurrentPlaylist(null);
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay.
        // ShadowMediaPlayer cannot prepare a source without this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        manager = Robolectric.buildService(Audio260631_PlaylistManager.class).create().get();
        // This intent is passed to onBind, and its START action is what runStartedServices later
        // skips when Robolectric lists it among the started services.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        player = Robolectric.buildService(AudioService.class, bind).create().get();
        // Any bindService from the screen to AudioService now connects to this same player
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(bind));
    }

    @After
    public void tearDown() {
        // Stopping the screen unregisters its receiver from the process-wide LocalBroadcastManager.
        controller.pause().stop().destroy();
    }

    /** Opens the screen with the intent MainActivity sends and runs what it starts. */
    private Audio260631 open() {
        controller = Robolectric.buildActivity(Audio260631.class,
                new Intent().setClassName(app, P + "Audio260631")).setup();
        runStartedServices();
        return controller.get();
    }

    private void runStartedServices() {
        // Runs posted work first, such as the service-connection callback, before the queue of
        // started services is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Intents started while one is being handled are queued and picked up by later iterations,
        // so a LOAD that leads to EXPAND shows up as two entries in order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction().endsWith("audio.action.START"))
                continue;  // the bind, which Robolectric lists with the started services
            // An action ending in ".LOAD" is recorded as "LOAD".
            started.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            // Manager intents run synchronously through onHandleIntent on this thread. Every other
            // intent goes to the player's onStartCommand with start id 1.
            if (intent.getComponent().getClassName().equals(Audio260631_PlaylistManager.class.getName()))
                manager.onHandleIntent(intent);
            else
                player.onStartCommand(intent, 0, 1);
            // Lets broadcasts and posts from the handler reach the screen before the next intent
            // is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list(Audio260631 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The titles of the list's rows (the screen is too short to lay them all out). */
    private List<String> titles(Audio260631 screen) {
        // Titles come from the adapter, not from child views, because only the rows that fit on
        // the screen are laid out.
        PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).title);
        // Ties the adapter data to what is drawn by checking that the first laid-out row shows the
        // first title.
        assertEquals(titles.get(0), ((TextView) list(screen).getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    /** Long-presses the row and picks "Track info" in its context menu. */
    private void trackInfo(Audio260631 screen, int row) {
        // getChildAt counts only laid-out children, so row must be a visible row.
        list(screen).getChildAt(row).performLongClick();
        // Entry 0 of the row's context menu is "Track info".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    }

    private String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field gives null, so a tag missing from the file can be asserted as a hidden
        // row.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void opensWithItsListExpandedTheFirstTimeThenLoaded() {
        Audio260631 screen = open();
        assertEquals("[LOAD, EXPAND]", started.toString());
        assertEquals("Melodies", screen.getTitle().toString());
        List<String> expected = Arrays.asList("Melody 1", "Melody 2", "Melody 3", "melody_4", "melody_5");
        assertEquals(expected, titles(screen));

        // The expansion was saved, so the next opening loads it.
        controller.pause().stop().destroy();
        // Clears the in-memory list again, so the second opening must go through the manager's
        // LOAD instead of reusing the static playlist.
        Audio260631_PlaylistManager.setCurrentPlaylist(null);
        started.clear();
        screen = open();
        assertEquals("[LOAD]", started.toString());
        assertEquals(expected, titles(screen));
    }

    @Test
    public void playsTheTappedTrack() {
        Audio260631 screen = open();
        list(screen).getChildAt(3).performClick();
        runStartedServices();
        assertTrue(player.isPlaying());
        assertEquals("melody_4", player.getCurrentItem().title);
        assertEquals(P + "Audio260631", player.getPlaylist().id);
    }

    @Test
    public void showsTheTrackInfoFromTheFileTags() throws Exception {
        Audio260631 screen = open();
        trackInfo(screen, 0);
        // Dialog 3 is the progress dialog, shown while pendingTask reads the tags.
        assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
        // Waits for the background read. The idle that follows delivers its result on the main
        // thread, and dialog 2 (the info dialog) replaces dialog 3.
        screen.pendingTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Melody 1", shown(R.id.title_text));
        assertEquals("Tone Maker", shown(R.id.artist_text));
        assertEquals("Melodies", shown(R.id.album_text));
        assertEquals("2026", shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A little melody, 1", shown(R.id.description_text));
    }

    @Test
    public void showsTheItemAloneWhenItsAssetCannotBeOpened() throws Exception {
        // Saves, under the file name the screen loads, a playlist whose only entry is an asset
        // that does not exist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio260631/playlist_741929_702704_260631";
        expander.id = P + "Audio260631";
        Playlist saved = expander.expand(new String[] { "gone.mp3" }, new String[] { "Gone" },
                new String[] { "Not shipped" }, new String[] { "asset" }).build();
        new Playlist.PlaylistFile(saved).save(app, "Audio260631_playlist.json");
        Audio260631 screen = open();
        trackInfo(screen, 0);
        // No wait on pendingTask here: running the posted work is enough for the failed open to
        // lead to the info dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Gone", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertNull(shown(R.id.year_text));
        assertEquals("Not shipped", shown(R.id.description_text));
    }

    @Test
    public void aProgressDialogBackWithoutItsTrackClosesWithTheErrorToast() {
        Audio260631 screen = open();
        trackInfo(screen, 1);
        // Turned while dialog 3 shows: Android brings the dialog back on the new screen, which
        // does not have the lookup. Robolectric keeps the dialogs itself, so its restore (create,
        // prepare, show) is showDialog(3) here.
        screen = controller.recreate().get();
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated screen has no pending lookup, so showing dialog 3 removes it and shows a
        // toast instead of waiting.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
