/*
 * Runs the same seven tests against each Audio2606NN_PlaylistManager, found by class name, driving
 * it through its LOAD, SAVE, EXPAND and CANCEL actions and reading back the local broadcasts it
 * sends, its static current playlist and the status it keeps. Each parameter row gives the
 * screen's two-digit number, how many tracks its playlist holds and the uri of its last track.
 * run() delivers an intent through a ServiceController, then drains the IntentService worker
 * looper and then the main looper, so the job, its broadcasts and the static state are all settled
 * before any assertion. setUp clears the static playlist on both the manager and AudioService,
 * because statics carry over between tests.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the seven playlist managers, started by intent as their screens start them, and the
 * age check and kept status they rest on.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.prirolio.kpop.kpopringtonesoffline";
    /**
     * Extras share one PlaylistManager prefix for every screen, while actions and broadcasts use
     * the per-screen prefix built in setUp.
     */
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";
    /**
     * One day in milliseconds; as MAX_AGE it accepts a file just saved and rejects one stamped two
     * days back.
     */
    private static final long DAY = 86400000L;

    /**
     * Each run is named after its screen, e.g. row "22" shows as "Audio260622".
     */
    @Parameters(name = "Audio2606{0}")
    public static List<Object[]> managers() {
        // Three-track rows end on a plain asset; five-track rows end on a uri under "more/", which
        // PlaylistTest shows comes from expanding a folder entry into one asset per mp3.
        return Arrays.asList(new Object[][] {
                {"19", 3, "chime_3.mp3"}, {"22", 5, "more/bell_5.mp3"}, {"25", 3, "beep_3.mp3"},
                {"31", 5, "more/melody_5.mp3"}, {"32", 3, "alarm_3.mp3"},
                {"33", 5, "more/notification_5.mp3"}, {"35", 3, "tone_3.mp3"}});
    }

    private final String nn;
    private final int size;
    private final String lastUri;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast heard, in arrival order; assertBroadcasts compares only their action
     * suffixes.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Class<? extends IntentService> manager;
    private String prefix, filename;
    /**
     * Null until run() or a test builds it, then reused for the rest of that test, so a CANCEL and
     * later jobs reach the same instance.
     */
    private ServiceController<? extends IntentService> service;

    public PlaylistManagerTest(String nn, int size, String lastUri) {
        this.nn = nn;
        this.size = size;
        this.lastUri = lastUri;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // The cast assumes each manager extends IntentService, which run() relies on to reach its
        // worker looper.
        manager = (Class<? extends IntentService>) Class.forName(PKG + ".Audio2606" + nn + "_PlaylistManager");
        prefix = PKG + ".Audio2606" + nn + ".PlaylistManager.";
        filename = "Audio2606" + nn + "_playlist.json";
        setCurrent(null);
        AudioService.managerPlaylist = null;
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are heard; anything else the manager sends never reaches
        // the list.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // With CATEGORY_DEFAULT on the filter, broadcasts carrying that category still match,
        // while ones with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The LocalBroadcastManager instance belongs to the application, so the receiver is
        // removed to keep it from collecting the next test's broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        // The file is written just before the load, so its timestamp is well within one DAY.
        new Playlist.PlaylistFile(screenPlaylist(true)).save(app, filename);
        run(load(DAY));
        assertBroadcasts("PLAYLIST_LOADED");
        assertEquals(filename, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PKG + ".Audio2606" + nn, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(size, current().size());
        // The manager hands AudioService the very same object, not a copy.
        assertSame(current(), AudioService.managerPlaylist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadOfAStaleOrMissingFileIsNotLoaded() throws Exception {
        // No file exists yet, giving NOT_FOUND; the second load finds a file stamped two days
        // back, older than one DAY, giving STALE.
        run(load(DAY));
        new Playlist.PlaylistFile(screenPlaylist(true)).save(app, filename);
        stamp(System.currentTimeMillis() - 2 * DAY);
        run(load(DAY));
        assertBroadcasts("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        // Neither failed load sets a current playlist, so it stays null from setUp.
        assertEquals(null, current());
        // Mode 0 is MODE_PRIVATE and replaces the file with content that is not JSON, which the
        // next load reports as ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput(filename, 0)) {
            out.write("<html/>".getBytes(StandardCharsets.UTF_8));
        }
        run(load(DAY));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        setCurrent(screenPlaylist(true));
        // SAVE writes the manager's current playlist rather than one carried by the intent, so
        // setCurrent must run first.
        run(new Intent(prefix + "action.SAVE", null, app, manager).putExtra(EXTRA + "FILENAME", filename));
        assertBroadcasts("PLAYLIST_SAVED");
        assertEquals(filename, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, filename);
        // Reading the file back through PlaylistFile confirms that every track was written.
        assertEquals(size, file.toPlaylist(app).size());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void expandsTheSeedAndSavesIt() throws Exception {
        // The seed carries path, id and source but no tracks; EXPAND fills it from the resource
        // ids in the intent.
        Playlist seed = screenPlaylist(false);
        setCurrent(seed);
        run(expand());
        // SAVE_AFTER_EXPANDING in expand() makes the job save once it has expanded, hence the
        // second broadcast.
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(seed.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(size, current().size());
        assertEquals(lastUri, current().getUri(size - 1));
        // The folder matches the first segment of the seed's path, "Audio2606NN/...".
        assertEquals("Audio2606" + nn, current().folder);
        assertSame(current(), AudioService.managerPlaylist);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void cancelEndsTheJobsThatFollow() throws Exception {
        setCurrent(screenPlaylist(false));
        // Built here rather than in run(), so the CANCEL, the EXPAND and the later LOAD all go to
        // this one instance.
        service = Robolectric.buildService(manager).create();
        // Only the CANCEL is sent on its own; both the EXPAND and the LOAD after it report
        // cancelled, so cancellation stays in effect for the jobs that follow on this instance.
        service.withIntent(new Intent(prefix + "action.CANCEL", null, app, manager)).startCommand(0, 1);
        run(expand());
        assertBroadcasts("ERROR");
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        new Playlist.PlaylistFile(screenPlaylist(true)).save(app, filename);
        // A max age of 0 accepts any age, as the next test shows, so cancellation is the only
        // reason this load can fail.
        run(load(0));
        // Index 1, because the cancelled expand already produced the first broadcast.
        assertEquals("CANCELLED_LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void ageCheckTakesAnyAgeAtZeroAndRejectsTheFuture() throws Exception {
        new Playlist.PlaylistFile(screenPlaylist(true)).save(app, filename);
        // A stamp one minute ahead is rejected as STALE even under a one-day limit, while a
        // 30-day-old stamp passes with max age 0.
        stamp(System.currentTimeMillis() + 60000);
        run(load(DAY));
        stamp(System.currentTimeMillis() - 30 * DAY);
        run(load(0));
        assertBroadcasts("PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED");
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusOutlivesTheServiceInstance() throws Exception {
        run(load(DAY));
        // The status is read after the instance is destroyed, so it must be kept outside the
        // service; status() reaches it through a Context alone.
        service.destroy();
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        service = null;
        // With service cleared, run() builds a new instance; setUp left no current playlist, so
        // this EXPAND ends in ERROR_EXPANDING.
        run(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    /** The playlist a screen builds: with its tracks, or the empty seed it hands to EXPAND. */
    private Playlist screenPlaylist(boolean withTracks) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // Same path shape as the screens, e.g. "Audio260622/playlist_741929_702704_260622"; the
        // seed skips fromResources and so has no tracks.
        expander.path = "Audio2606" + nn + "/playlist_741929_702704_2606" + nn;
        if (withTracks) {
            // fromResources returns the expander to keep building on, so the result is assigned
            // back.
            expander = expander.fromResources(app, array("files"), array("titles"), array("descriptions"), array("types"));
        }
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.id = PKG + ".Audio2606" + nn;
        return expander.build();
    }

    private Intent load(long maxAge) {
        // maxAge is in milliseconds; 0 means no age limit.
        return new Intent(prefix + "action.LOAD", null, app, manager)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // The arrays are passed as resource ids looked up by array(), not as their contents.
        return new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String name) {
        // Looks up e.g. "Audio260622_track_files"; getIdentifier returns 0 when no array has that
        // name.
        return app.getResources().getIdentifier("Audio2606" + nn + "_track_" + name, "array", PKG);
    }

    /** Starts the intent on the service (a new one unless a test holds one) and waits for its worker. */
    private void run(Intent intent) throws Exception {
        if (service == null) {
            service = Robolectric.buildService(manager).create();
        }
        // Start id 2; the cancel test sends its CANCEL with id 1 on the same instance.
        service.withIntent(intent).startCommand(0, 2);
        // Reflection reaches IntentService's private worker looper; idling it runs onHandleIntent,
        // and only then is the main looper idled so the local broadcasts posted from the worker
        // are delivered.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service.get())).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcasts(String... names) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips "<prefix>broadcast.", leaving names such as "PLAYLIST_LOADED".
            actions.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        assertEquals(Arrays.asList(names), actions);
    }

    /** Rewrites the saved file's timestamp. */
    private void stamp(long timestamp) throws Exception {
        java.io.File file = app.getFileStreamPath(filename);
        // Reads the whole saved JSON, replaces only its top-level "timestamp" and writes it back
        // over the same file.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // Invoked with a null target because the method is static.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /** The status as the screens read it, through the manager's static reader. */
    private PlaylistStatus status() throws Exception {
        // The reader is found by its shape, returning PlaylistStatus and taking one parameter, not
        // by its name; if several match, the first one getDeclaredMethods happens to list is used.
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getReturnType() == PlaylistStatus.class && m.getParameterTypes().length == 1) {
                return (PlaylistStatus) m.invoke(null, new ContextWrapper(app));
            }
        }
        throw new AssertionError("no status reader");
    }
}
