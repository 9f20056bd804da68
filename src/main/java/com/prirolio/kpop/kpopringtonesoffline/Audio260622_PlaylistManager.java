/*
 * IntentService that loads a playlist from a file, expands the current playlist from string-array
 * resources, and saves it to a file, one request at a time on its worker thread. Each step records
 * a PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static getStatus helpers. Results go out as local broadcasts whose
 * actions begin with getActionPrefix(). The loaded or expanded playlist is kept in the static
 * currentPlaylist, which the expand and save actions read. A cancel intent is handled in
 * onStartCommand, so it can flag the running file or expander while the worker is busy.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio260622_PlaylistManager extends IntentService {

	/**
	 * Each action equals getActionPrefix() plus "action.X", and createLoadIntent relies on this
	 * when it builds the load action by concatenation.
	 */
	static final String ACTION_LOAD = "com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys use a shorter prefix than the actions. createLoadIntent writes the FILENAME and
	 * MAX_AGE_MILLISECS keys as literals that must stay equal to these constants.
	 */
	static final String EXTRA_FILENAME = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager";

	/**
	 * Default age limit for a load intent that carries no MAX_AGE_MILLISECS extra.
	 */
	private static final long TWENTY_FOUR_HOURS_IN_MILLISECS = 86400000L;

	/**
	 * Written only through setStatus, which also persists it. The broadcasts read it to report the
	 * latest outcome.
	 */
	private volatile PlaylistStatus status;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * The file or expander currently in use, kept so that onStartCommand and onDestroy can cancel
	 * it from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set when a load or expand succeeds, and read by the expand and save actions and by the
     * static getter.
     */
    static private Playlist currentPlaylist;


    
    public static String getActionPrefix() {
    	return "com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
	 * A ContextWrapper can be a Context (eg, Service) or another ContextWrapper
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than a service field, so it works from any context
		// even when the service is not running.
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A ContextWrapper can be a Context (eg, Service) or another ContextWrapper
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN when nothing is stored yet. The stored string always comes from setStatus via
		// name(), so valueOf maps it back to the same constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if( preferences != null && preferences.contains("STATUS") ) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    /**
	 * A ContextWrapper can be a Context (eg, Service) or another ContextWrapper
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, whereas leaving the extra out would
	 * apply the 24-hour limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audio260622_PlaylistManager.class);
		intent.setAction(getActionPrefix() + "action.LOAD");
		intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio260622_PlaylistManager() {
		super("Audio260622_PlaylistManager");
		// Only the in-memory value starts as UNKNOWN; the preferences keep the last stored status
		// until setStatus runs again.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method sends through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load or expansion is flagged for cancellation, but a file in use while status
		// is SAVING is left alone so the save can finish.
		if( status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()) ) {
			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			String action = intent.getAction();
			// A cancel is handled here because onStartCommand runs on the main thread at once,
			// while onHandleIntent would queue it behind the request in progress.
			if( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if( playlistFile != null ) {
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if( playlistExpander != null ) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, including a cancel; onHandleIntent then does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 hours; createLoadIntent passes 0, which
				// disables the check.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS_IN_MILLISECS)	;
				// A null or empty filename fails at once with ERROR_LOADING; broadcastError then
				// omits the filename extra when it is null.
				if( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Checked after loading, so a cancel replaces whatever status loadPlaylist set
				// with CANCELLED_LOADING.
				if( cancelled || 
					(playlistFile != null && playlistFile.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if( playlist != null ) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// The broadcast carries the status loadPlaylist left behind, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so the rest of this run uses one playlist even if
				// currentPlaylist is replaced meanwhile.
				final Playlist oldPlaylist = currentPlaylist;
				if( oldPlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldPlaylistId = oldPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist newPlaylist;
				Resources res;
				// Checked before the arrays are read and expanded.
				if( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if( oldPlaylist != null && (res = getResources()) != null ) {
					playlistExpander = new Playlist.PlaylistExpander(this, oldPlaylist.id, oldPlaylist.name);
					if( playlistExpander != null ) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						final Playlist.PlaylistExpander expander = playlistExpander;
						// Carries the old playlist's creation, last-saved-by and last-modified
						// values onto the expander before build().
						expander.playlistFileCreatedAt = oldPlaylist.playlistFileCreatedAt;
						expander.playlistFileCreatedAtDate = oldPlaylist.playlistFileCreatedAtDate;
						expander.lastSavedBy = oldPlaylist.lastSavedBy;
						expander.lastModifiedAt = oldPlaylist.lastModifiedAt;
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					} else {
						newPlaylist = null;
					}
				} else {
					newPlaylist = null;
				}
				// Cancellation is tested before the null check, so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if( (playlistExpander != null && playlistExpander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if( newPlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the new playlist before the broadcast swaps
					// currentPlaylist for it.
					AudioService.onPlaylistExpanded(newPlaylist);
				}
				// This broadcast stores newPlaylist in currentPlaylist. The optional save below
				// receives the playlist directly and ends with SAVED or ERROR_SAVING.
				broadcastPlaylistExpanded(newPlaylist);
				if( saveAfterExpanding ) {
					savePlaylist(newPlaylist, filename);
				}
			} else if(  ACTION_SAVE.equals(action) ) {
				// A null current playlist is rejected inside savePlaylist with ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if( ACTION_CANCEL.equals(action) ) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor failed, and is within
	 * the age limit. Every other path returns null; the status explains why, except after a
	 * cancel, where the caller sets it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if( playlistFile != null ) {
			final Playlist.PlaylistFile innerPlaylistFile = playlistFile;
			try {
				// now is read before load, so the time spent loading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				innerPlaylistFile.load(this, filename);
				// Cancellation and failure are flags on the file, not exceptions, so both return
				// null here; a failure records ERROR_LOADING.
				if( playlistFile.isCancelled() || playlistFile.isFailed() ) {
					if( playlistFile.isFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long then = innerPlaylistFile.timestamp;
				long diff = now - then;
				// Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
				// diff exceeds the limit and the result is STALE. A timestamp later than now
				// (negative diff) is also STALE.
				if( maxAgeMilliSecs > 0 && (diff < 0 || diff > maxAgeMilliSecs) ) { // Too long ago
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = innerPlaylistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist on this worker thread before any broadcast is
				// sent.
				AudioService.onPlaylistLoaded(playlist);
			} catch( FileNotFoundException e ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Any missing input ends with ERROR_SAVING and an error broadcast instead of a save
		// attempt.
		if( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again here because the expand path calls this method without having set SAVING
		// itself.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if( playlistFile != null ) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newPlaylistStatus) {
		status = newPlaylistStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null ) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if( playlist != null ) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers can already read it through
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if( playlist != null ) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every failure path sends this broadcast with the current status name. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
}
