/*
 * Tests AudioService through the bound instance, with ShadowMediaPlayer making every source last
 * 1000 ms so track ends can be reached by advancing the main looper clock. setUp binds with START
 * and builds the screen's playlist from its resource arrays. playTrack and send call
 * onStartCommand on that instance and idle the looper, after which tests check the service's state
 * and the STATE_CHANGED, ERROR and other broadcasts collected in order.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player service driven as the screens drive it: bound with START, handed the screen's
 * playlist, then started with the PLAY/PAUSE/NEXT/... actions; the screens' receivers read its
 * local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.prirolio.kpop.kpopringtonesoffline.";
    /**
     * The playlist id, which must also be the screen's class name, as the notification test
     * checks.
     */
    private static final String SCREEN = P + "Audio260619";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track lasts one second (the host's part: ShadowMediaPlayer needs MediaInfo).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The category is added because an intent filter only matches intents whose categories it
        // holds.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Player type 0 is passed with START; the instance from the binder's serviceRef is the one
        // all tests drive.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        ServiceBinder binder = (ServiceBinder) created.onBind(start);
        service = (AudioService) binder.serviceRef.get();
        playlist = screenPlaylist();
    }

    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // The path and id are set before fromResources reads the four arrays of files, titles,
        // descriptions and types.
        builder.path = "Audio260619/playlist_741929_702704_260619";
        builder.id = SCREEN;
        return builder.fromResources(app, R.array.Audio260619_track_files, R.array.Audio260619_track_titles,
                R.array.Audio260619_track_descriptions, R.array.Audio260619_track_types).build();
    }

    /** What a screen's playTrack does: hand over the playlist, then PLAY with the index. */
    private void playTrack(int index) {
        // The playlist's current index is set before the playlist is handed over, and startIndex
        // and autoplay are reset so only the PLAY index picks the track.
        playlist.setCurrentIndex(index);
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoplay(false);
        send(service.getPlayAction(), index);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index means no TRACK_INDEX extra, as for PAUSE, NEXT, PREVIOUS and STOP.
        if (index >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        // onStartCommand is called on the bound instance; idling then runs prepare and completion
        // callbacks and delivers the broadcasts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        // Collects only the STATE_CHANGED values, in order, so a test can compare the whole
        // sequence as one string.
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(intent.getStringExtra(P + "extra.STATE"));
        return states;
    }

    private Intent last(String action) {
        // Keeps overwriting, so the latest broadcast of that action is returned.
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "broadcast." + action))
                found = intent;
        return found;
    }

    private void idle(int millis) {
        // Advances the looper clock, not just its queue, so playback time passes; 1100 ms passes
        // the end of a 1000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsTheTappedTrackOfThePlaylist() {
        // Index 1 of the screen's playlist is the track titled "Chime 2".
        playTrack(1);
        assertTrue(service.isPlaying());
        assertEquals("Chime 2", service.getCurrentItem().title);
        assertEquals("Chime 2", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Chime 2", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
    }

    @Test
    public void pausesResumesAndSeeks() {
        playTrack(0);
        idle(300);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Seeking while paused moves the position to 500 and sends POSITION_CHANGED with it.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getPosition());
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        // The play button sends PLAY with the current index: the paused track goes on from there.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // The paused track resumed at 500 ms rather than restarting at 0.
        assertEquals(500, service.getPosition());
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
    }

    @Test
    public void movesOnAtTheEndOfTheLastTrackByTheRepeatMode() {
        playTrack(2);
        // Index 2 is the last track; with one-track repeat it restarts at its end and the index
        // stays 2.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1100);
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The repeated track restarted at about 1000 ms, so another 1000 ms reaches its end, and
        // all-track repeat wraps to the first track.
        idle(1000);
        assertTrue(service.isPlaying());
        assertEquals("Chime 1", service.getCurrentItem().title);

        playTrack(2);
        // Replays the last track with repeat off, so its end stops the service with a final
        // Stopped state.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(1100);
        assertTrue(service.isStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void nextAndPreviousFollowTheShuffledOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffled before play; the expected items come from playlist.getItem, so next and
        // previous must follow the playlist's item order after shuffle.
        playlist.shuffle();
        playTrack(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        send(service.getNextAction(), -1);
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        send(service.getPreviousAction(), -1);
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
    }

    @Test
    public void notificationReturnsToTheScreenThatStartedPlayback() {
        playTrack(1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent leads back to the screen class, flagged
        // fromNotification and carrying the track index 1 as AutoPlayTrack.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        assertEquals(1, intent.getIntExtra("AutoPlayTrack", -1));
    }

    @Test
    public void cacheAutoplayIntentLoadsThePlaylistAndPlaysOnceItArrives() {
        Intent load = new Intent(P + "Audio260619.PlaylistManager.action.LOAD");
        // PLAY with a playlist id and a load PendingIntent but no playlist handed over yet.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(app, 0, load, 0));
        service.onStartCommand(play, 0, 1);
        // The service fires the load broadcast and stays stopped until a playlist arrives.
        assertEquals(load.getAction(), shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(service.isStopped());

        // Handing over the playlist through the static callback starts the pending index 2, "Chime
        // 3".
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Chime 3", service.getCurrentItem().title);
    }

    @Test
    public void reportsTracksThatCannotBePlayed() {
        // A missing asset: the service stays stopped and the screens show the message as title.
        playlist = new Playlist.PlaylistExpander(app) {{
            path = "Audio260619/x";
            id = SCREEN;
        }}.expand(new String[] {"missing.mp3", "broken.mp3"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"asset", "file"}).build();
        playTrack(0);
        assertTrue(service.isStopped());
        // The first track cannot be opened, so the service stays stopped and the error names its
        // title A.
        assertEquals("Unable to play A", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // A track the player fails on while playing.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // Every source now reports an error 200 ms into playback, so the track starts and then
        // fails within the 300 ms idle below.
        failing.scheduleErrorAtOffset(200, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        // Clears earlier broadcasts so the state list covers only the second track.
        broadcasts.clear();
        playTrack(1);
        assertTrue(service.isPlaying());
        idle(300);
        assertTrue(service.isStopped());
        assertEquals("[Preparing, Playing, Stopped]", states().toString());
        assertEquals("Unable to play B", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // After the failure no track is held and the position reads -1.
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }
}
