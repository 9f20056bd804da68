package com.prirolio.kpop.kpopringtonesoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager service class.
 * Handles background loading, expanding and saving of playlists.
 * <p/>
 * An IntentService performs the work in a separate thread and stops itself as soon as possible.
 */
public class Audio260635_PlaylistManager extends IntentService {

    /*~ Private constants =====*/
	
    private static final String ACTIONPREFIX = "com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager.";
    // Prefix of the extra keys, which differs from the action prefix
    private static final String EXTRAPREFIX = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.";
    // Name of the shared preferences holding the stored status
    private static final String PREFS_NAME = "com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager";
	
    /**
     * Actions are commands sent to the service to perform a background task.
     */
    // Load a playlist in the background
    private static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
    // Expand the raw playlist in the background to a full playlist
    private static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
    // Save the playlist
    private static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
    // Cancel everything immediately
    private static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";
    /** Extra keys for actions. */
    // Playlist filename
    private static final String EXTRA_FILENAME = EXTRAPREFIX + "FILENAME";
    // Maximum age in milliseconds for cached data retrieval
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAPREFIX + "MAX_AGE_MILLISECS";
    // The ID of a playlist
    private static final String EXTRA_PLAYLIST_ID = EXTRAPREFIX + "PLAYLIST_ID";
    // The ID of a string array resource holding the files
    private static final String EXTRA_FILES_RES_ID = EXTRAPREFIX + "FILES_RES_ID";
    // The ID of a string array resource holding the titles
    private static final String EXTRA_TITLES_RES_ID = EXTRAPREFIX + "TITLES_RES_ID";
    // The ID of a string array resource holding the descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX + "DESCRIPTIONS_RES_ID";
    // The ID of a string array resource holding the track types
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAPREFIX + "TRACK_TYPES_RES_ID";
    // Status
    private static final String EXTRA_STATUS = EXTRAPREFIX + "STATUS";
    // Indicator whether a playlist should be saved after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAPREFIX + "SAVE_AFTER_EXPANDING";
    /** Broadcasts (results) sent by the service. */
    // Indicates that the playlist was loaded
    private static final String BROADCAST_PLAYLIST_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
    // Indicates that the playlist was not loaded
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // Indicates that the playlist was expanded
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
    // Indicates that the playlist was saved
    private static final String BROADCAST_PLAYLIST_SAVED = ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
    // Indicates that an error occurred
    private static final String BROADCAST_ERROR = ACTIONPREFIX + "broadcast.ERROR";
	
    /*~ Private data =========*/
	
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last status passed to writeStatus, so error and not-loaded broadcasts can send
     * it without reading preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the selected playlist outlives each service instance and is shared by the static
     * accessors and the worker thread.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced for each load and save; onStartCommand and onDestroy reach the current one from the
     * main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

	/*~ Static Methods =======*/
    
    /**
     * Creates an Intent for the Load action with the given filename and no maximum age.
     *
     * @return An Intent that can be used with startService().
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, ctx, Audio260635_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because it only applies
        // when maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Gets the stored status of this service, which may be slightly stale.
     * <p/>
     * Returns PlaylistStatus.UNKNOWN if no status has been stored.
     *
     * @param context The caller, which is typically an Activity or Service.
     * @return The stored status of this service
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Without a stored value the result stays UNKNOWN.
        if((prefs != null) && (prefs.contains("STATUS"))) {
            // valueOf throws if the stored name matches no PlaylistStatus constant, so renaming a
            // constant breaks a value stored earlier.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * Gets the prefix used in the intent actions to prevent collisions.
     *
     * @return The prefix.
     */
    public static String getActionPrefix() {
        return (ACTIONPREFIX);
    }

    /** Sets the currently selected playlist. */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    /** Returns the currently selected playlist. */
    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }
    
    /**
	 * Indicates whether the stored status shows the service expanding.
	 *
	 * @return true if the service is expanding, or false otherwise
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether the stored status shows the service loading or expanding.
	 *
	 * @return true if the service is loading or expanding, or false otherwise
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading because an expanded playlist becomes the current one.
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether the stored status shows the service saving or expanding.
	 *
	 * @return true if the service is saving or expanding, or false otherwise
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expand request may end with savePlaylist.
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	/* ~ Constructors ========*/
	
    public Audio260635_PlaylistManager() {
        super("Audio260635_PlaylistManager");
    }

	/* ~ Overridden methods ==*/
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a load is cancelled. The expander below is
        // cancelled in either case.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isPending() || loader.isRunning()) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
            }
        }
        if(expander != null) {
            if((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            // LOADING is written before the filename is checked, so readStatus shows the request
            // as soon as work starts.
            if(ACTION_LOAD.equals(action)) {
                //Load a playlist in the background
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default max age is 86400000 ms, or 24 hours.
                // createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation overrides any result. The service flag, the loader and the
                    // expander are all checked.
                    if(cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            //
                            // BROADCAST THAT FILE WAS LOADED
                            //
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            //
                            // BROADCAST FILE WAS NOT LOADED
                            //
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                //
                // EXPAND A PLAYLIST (from raw to all fields)
                //
                writeStatus(PlaylistStatus.EXPANDING);
                // Taken once, so a setCurrentPlaylist call from another thread cannot swap the
                // playlist mid-expand.
                final Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                boolean saveAfterExpanding = false;
                if(playlist != null) {
                    Resources res = null;
                    // Missing ids default to 0. Resources.getStringArray throws NotFoundException
                    // for an id that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then ends in ERROR_SAVING.
                    if(!"".equals(saveFilename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if(cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if(playlist != null &&
                            (res = getResources()) != null) {
                        //
                        // EXPANSION FROM THE STRING ARRAY RESOURCES
                        //
                        expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.name);
                        if(expander != null) {
                            final String[] trackFiles = res.getStringArray(filesResId);
                            final String[] trackTitles = res.getStringArray(titlesResId);
                            final String[] trackDescs = res.getStringArray(descriptionResId);
                            final String[] trackTypes = res.getStringArray(typesResId);
                            expander.description = playlist.description;
                            expander.artist = playlist.artist;
                            expander.album = playlist.album;
                            expander.artwork = playlist.artwork;
                            expanded = expander.expand(trackFiles, trackTitles, trackDescs,
                                    trackTypes).build();
                        }
                    }
                    // A cancel that arrives while build() runs still overrides the built playlist.
                    if(expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if(expanded != null) {
                            writeStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist.
                            // currentPlaylist is set to it below.
                            AudioService.onPlaylistExpanded(expanded);
                            //
                            // BROADCAST THAT FILE WAS EXPANDED
                            //
                            if(expanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            //
                            // SAVE EXPANDED PLAYLIST
                            //
                            if(saveAfterExpanding) {
                                // On this path the status goes EXPANDED, then SAVING, then SAVED
                                // or ERROR_SAVING.
                                savePlaylist(expanded, saveFilename);
                            }
                        } else {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                } else {
                    // No current playlist to expand
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                //
                // SAVE THE CURRENTLY SELECTED PLAYLIST
                //
                writeStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                //
                // Cancelling is handled in onStartCommand
                //
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here on the main thread, before the intent is queued, so it takes
            // effect while the worker is busy with an earlier request. It reaches onHandleIntent
            // afterwards only as a no-op.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels the loader and expander
                // again.
                stopSelf();
            }
        }
        // Every intent, cancel included, must pass through super to be queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /* ~ Private methods ======*/
    
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null) {
            try {
                // The time is read before load, so time spent loading does not count toward the
                // data age.
                final long currTm = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long savedTm = loader.timestamp;
                    final long dataAge = currTm - savedTm;
                    // Example: maxAge 86400000 and savedTm 90000000 ms before currTm gives
                    // dataAge 90000000, which is stale. A negative age means savedTm lies after
                    // currTm and is also treated as stale.
                    if (maxAge > 0 && (dataAge < 0 || dataAge > maxAge)) {
                        // Data is considered stale
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        // Only fresh data becomes a playlist. Stale data returns null, with STALE
                        // written.
                        playlist = loader.toPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on stale, missing, failed, cancelled or unreadable data. The status written tells
        // which.
        return playlist;
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status at the moment of the call, so callers write the error status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean result = false;
        if(playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field so cancel and onDestroy target it. onDestroy
            // leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                //
                // BROADCAST THAT FILE WAS SAVED
                //
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                result = true;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Null or empty arguments and IOException all end here, with ERROR_SAVING written and an
        // error broadcast sent.
        if(!result) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void writeStatus(final PlaylistStatus status) {
        // The field is set before preferences, so a broadcast built right after on this thread
        // carries the new status.
        this.status = status;
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so readStatus elsewhere sees
                // the value once this returns.
                editor.commit();
            }
        }
    }

}
