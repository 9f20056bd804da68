package com.prirolio.kpop.kpopringtonesoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous
 * loading, expanding, and saving of the selected playlist.
 */
public class Audio260633_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is shared
     * with getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio260633_PlaylistManager() {
        super("Audio260633_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, because savePlaylist reuses this field for the
        // file being written.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because intents reach onHandleIntent one
            // at a time, so a queued cancel would only run after the work it targets. It still
            // gets queued, but onHandleIntent has no branch for it.
            if ("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing clears this flag, so every later LOAD or EXPAND handled by this instance
                // reports cancellation.
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours; 0 or a negative value disables the age
                // check.
                final long maxAgeMs = intent.getLongExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);
                    // Checked after loading so a cancelled result is never published to
                    // currentPlaylist. An expander left cancelled by an earlier EXPAND also
                    // counts.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.PLAYLIST_ID",
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveExpandedPlaylist = false;
                // Read the static field once so a concurrent setCurrentPlaylist cannot swap the
                // playlist during expansion.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String loadedPlaylistId = loadedPlaylist.id;
                // Each id defaults to 0, which is not a valid resource, so getStringArray would
                // throw Resources.NotFoundException; callers must supply all four.
                final int filesResId = intent.getIntExtra(
                        "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(
                        "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so the save flag is read, and savePlaylist
                // then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveExpandedPlaylist = intent.getBooleanExtra(
                            "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else {
                    if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(this, loadedPlaylist.id,
                                    loadedPlaylist.name);
                            if (expander != null) {
                                final String[] fileUrlsOrRefs = resources.getStringArray(
                                        filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(
                                        trackTypesResId);
                                expander.description = loadedPlaylist.description;
                                expander.artwork = loadedPlaylist.artwork;
                                expander.author = loadedPlaylist.author;
                                expander.category = loadedPlaylist.category;
                                expandedPlaylist = expander.expand(fileUrlsOrRefs, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                }
                // The expander can be cancelled from the main thread while expand runs, so this is
                // checked before anything is published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast so receivers calling
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before any file work so onDestroy does not cancel the loader
                // mid-write.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(
                        "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. The new
     * loader is stored in the field so CANCEL and onDestroy can reach it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long nowMs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, with a max age of 86400000 a timestamp 90000000 ms old is
                    // STALE, and a timestamp 5000 ms in the future gives -5000, also STALE.
                    final long playlistAgeMs = nowMs - loader.timestamp;
                    // A positive max age rejects playlists that are older or dated in the future
                    if (maxAgeMs > 0L &&
                            (playlistAgeMs < 0L || playlistAgeMs > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                        loadedPlaylist = null;
                    } else {
                        loadedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnf) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it works without a running service. valueOf throws
     * IllegalArgumentException if the stored name is no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(
                "com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }
        return status;
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING. Replaces loader
     * with a wrapper around the playlist being written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error broadcast below; only an IOException or rejected
                // input reaches it.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus in other components sees the new value before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS comes from the field, so callers must call setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Creates an intent, filled with the correct extras, to load the playlist stored in the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.action.LOAD",
                null, context,
                Audio260633_PlaylistManager.class);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check, so a file of any age loads.
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Action and broadcast strings start with this prefix; extra keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.";
    }

    /**
     * The persisted status stays until the next setStatus, so this can be true with no service
     * running.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
