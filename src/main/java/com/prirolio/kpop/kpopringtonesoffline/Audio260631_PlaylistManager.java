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
 * Work runs one intent at a time on the IntentService worker thread, while CANCEL is acted on in
 * onStartCommand on the main thread. Status is persisted so the static is* checks can read it
 * without a service instance.
 */
public class Audio260631_PlaylistManager extends IntentService {
	/**
	 * readStatus and setStatus must both use this file name and the "STATUS" key, or a stored
	 * status is never found.
	 */
	private static final String PREFS_NAME =
			"com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager";

	private static final String ACTION_LOAD =
			"com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys do not start with getActionPrefix(), so senders must use these constants rather
	 * than building keys from the prefix.
	 */
	private static final String EXTRA_FILENAME =
			"com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * This is static so the playlist outlives a service instance; load, expand, setCurrentPlaylist
	 * and getCurrentPlaylist all share it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Build an intent to load a Playlist.
	 * @param context Context.
	 * @param filename Playlist file name.
	 * @return Intent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio260631_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 overrides the one-day default that onHandleIntent applies when this extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // accept any age
		return intent;
	}

	/**
	 * Load playlist from file.
	 * @param filename Name of the playlist file.
	 * @param maxAgeMillisecs Treat the file as stale if older than this (0 or less accepts any age).
	 * @return The Playlist, or null if it could not be loaded (the status tells why).
	 */
	private Playlist loadFromFile(String filename, long maxAgeMillisecs) {
		Playlist fromFile = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Age is measured from just before open. For example, now 1000000 and timestamp
				// 400000 give an age of 600000 ms. A timestamp in the future gives a negative age,
				// which counts as STALE unless maxAgeMillisecs <= 0.
				long ageMillisecs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the open is cancelled, no status is set here; a failure without an exception
				// sets ERROR_LOADING. Either way null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					ageMillisecs -= playlistFile.timestamp;
					if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
						fromFile = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the load before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(fromFile);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfex) {
				// This catch must stay before the IOException catch because FileNotFoundException
				// is a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return fromFile;
	}

	/**
	 * Create a new instance.
	 */
	public Audio260631_PlaylistManager() {
		super(Audio260631_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Read saved status for the PlaylistManager.
	 * @param context Context.
	 * @return Saved status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(PREFS_NAME,
						MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name that is no longer a
			// PlaylistStatus constant, so renaming constants breaks stored values.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Prefix of this service's intent actions.
	 * @return Action prefix.
	 */
	public static String getActionPrefix() {
		// This must stay equal to the start of every ACTION_ and BROADCAST_ constant.
		return "com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 * @param playlist Current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save playlist.
	 * @param playlist Playlist to save.
	 * @param filename File name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// SAVING stops onDestroy from cancelling the file while it is being written.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Notify listeners.
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(savedIntent);
				}
				catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Set and save status.
	 * @param status New status.
	 */
	private void setStatus(PlaylistStatus status) {
		// commit() blocks until the value is written, so readers in other components see it once
		// this returns. Calls happen on the worker thread.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error.
	 * @param filename Filename, if relevant.
	 * @param playlistId Playlist ID, if relevant.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so setStatus must be called before broadcastError. A null
		// filename or id simply leaves that extra out.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Get the current playlist, or null.
	 * @return Current playlist, or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Check if the PlaylistManager is in the middle of expanding
	 * a playlist.
	 * @param context Context.
	 * @return true if in the middle of expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if the PlaylistManager is in the middle of either loading
	 * or expanding a playlist.
	 * @param context Context.
	 * @return true if in the middle of loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if the PlaylistManager is in the middle of either saving
	 * or expanding a playlist.
	 * @param context Context.
	 * @return true if in the middle of saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any intent is handled, because every broadcast goes through it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Reads and writes in other states are cancelled,
		// and an expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
		}

		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before validation so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS); // default is 1 day
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadFromFile(filename,
						maxAgeMillisecs);
				// cancelled is only ever set, never cleared, on this instance. It may be set by
				// onStartCommand while loadFromFile runs.
				if (cancelled
						|| ((playlistFile != null) && playlistFile.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// EXTRA_STATUS tells why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					// Tell listeners why we couldn't load the playlist.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(notLoadedIntent);

				}

				if (playlist != null) {
					// Let listeners know that we loaded a playlist.
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist fromPlaylist = currentPlaylist;
				if (fromPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String fromPlaylistId = fromPlaylist.id;
				Playlist toPlaylist = null;
				// All four resource ids are required. A missing one reads as 0, and getStringArray
				// then throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = false;

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylist.id);
					return;
				}
				else if (fromPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(this, fromPlaylist.id, fromPlaylist.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.title = fromPlaylist.title;
							playlistExpander.info = fromPlaylist.info;
							playlistExpander.description = fromPlaylist.description;
							playlistExpander.source = fromPlaylist.source;
							toPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancelled expander wins over any result; toPlaylist is dropped.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylistId);
				}
				else if (toPlaylist != null) {
					// EXPANDED is stored before anyone is told. AudioService receives toPlaylist,
					// and receivers get its id.
					setStatus(PlaylistStatus.EXPANDED);

					// Notify the audio service.
					AudioService.onPlaylistExpanded(toPlaylist);

					// Let other listeners know that we expanded a playlist.
					if (toPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = toPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, toPlaylist.id);
						localBroadcastManager.sendBroadcast(expandedIntent);
					}

					if (saveAfterExpanding) {
						// Saving runs after the EXPANDED broadcast and moves status on to SAVED or
						// ERROR_SAVING.
						savePlaylist(toPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, fromPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// A null currentPlaylist ends in ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in the queue, so the in-flight file or expander is
			// cancelled at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// The intent is still queued; onHandleIntent treats CANCEL as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
