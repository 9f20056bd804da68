/*
 * Runs playlist LOAD, EXPAND and SAVE jobs one at a time on the IntentService worker thread.
 * CANCEL is caught in onStartCommand on the main thread, so it can reach a job that is already
 * running. Each step records a PlaylistStatus both in memory and in shared preferences, where the
 * static readers query it, and each outcome goes out as a local broadcast. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come before them.
 */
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

public class Audio260619_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives one service instance and is visible to the static accessors; it is
	 * written on the worker thread.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set on the main thread and read on the worker, hence volatile. It is never cleared, so any
	 * LOAD or EXPAND this instance handles after a CANCEL counts as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError reads it for the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The active load or save object, kept so that CANCEL and onDestroy can reach it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio260619_PlaylistManager() {
		super("Audio260619_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the file loaded and is fresh enough, with the age measured from
	 * when loading started. With a one-day maximum, a timestamp 25 hours old gives STALE and null,
	 * and a timestamp in the future also counts as stale. A maxAge of 0 or less turns the check
	 * off. A load that ends cancelled sets no status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long startTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillisecs = startTimeMillisecs - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A max age of 0 accepts the file at any age; without this extra, onHandleIntent would default
	 * to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.action.LOAD", null, context, Audio260619_PlaylistManager.class);
		intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	/**
	 * Gives UNKNOWN when nothing is stored yet. Enum valueOf throws IllegalArgumentException for a
	 * stored string that names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager", MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPackagePrefix() { return "com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager."; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast, and so does an IOException. Success returns early after the PLAYLIST_SAVED
	 * broadcast. Status SAVING also stops onDestroy from cancelling the loader mid-save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Each path calls this before its broadcast, so a receiver that calls readStatus sees the new
	 * value; commit writes synchronously.
	 */
	private void setStatus(PlaylistStatus playlistManagerStatus) {
		status = playlistManagerStatus;
		SharedPreferences pref = getSharedPreferences("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", playlistManagerStatus.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the status first. Filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before IntentService queues the intent, so it can flag a running
		// loader or expander. The queued CANCEL intent later reaches the empty branch in
		// onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.action.CANCEL".equals(action)) {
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
	public void onDestroy() {
		// The loader is left alone while SAVING, so a save in progress can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Cancel loading in background
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename check, so even a bad request passes
				// through it.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// The result is used only if neither the flag nor the loader or expander
					// reports a cancel; otherwise the job ends as CANCELLED_LOADING, even when a
					// playlist was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist get the new list.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio260619_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// The four ids name string-array resources read below and default to 0, which
					// names no resource; getStringArray throws Resources.NotFoundException for
					// such an id.
					int filesResId = intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null one passes this check, and
					// savePlaylist then rejects it as ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander takes the id, name, tag, source, info and extras of the
							// current playlist.
							expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.tag = playlist.tag;
								expander.source = playlist.source;
								expander.info = playlist.info;
								expander.extras = playlist.extras;
								expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after expand returns, so a playlist built by a
					// cancelled expander is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist; currentPlaylist is replaced
						// only after this call.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent intentExpanded = new Intent();
							intentExpanded.setAction("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers reading
							// getCurrentPlaylist see the expanded list.
							currentPlaylist = expandedPlaylist;
							intentExpanded.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(intentExpanded);
						}
						if (saveAfter) {
							// The status then moves from EXPANDED to SAVING and on to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Audio260619_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlist, intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME"));
			} else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
