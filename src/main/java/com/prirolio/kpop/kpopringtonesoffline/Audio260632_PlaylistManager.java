/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. Progress is kept as a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so other components can read it through the static
 * status helpers without a service instance. A successful load or expand becomes the static
 * current playlist, which later expand and save requests read. Cancel requests are acted on in
 * onStartCommand on the main thread; they set flags that the worker checks. onCreate must run
 * before any broadcast is sent.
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

public class Audio260632_PlaylistManager extends IntentService {
	
    /**
     * Builds a LOAD request for filename. A max age of 0 makes loadPlaylist accept the file
     * whatever its timestamp; a request without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(
    			Audio260632_PlaylistManager.ACTION_LOAD, 
    			null, context, Audio260632_PlaylistManager.class
    	);
    	intent.putExtra(Extras.EXTRA_FILENAME, filename);
    	intent.putExtra(Extras.EXTRA_MAX_AGE_MILLIS, 0L);
    	return intent;
    }
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * These two references let onStartCommand and onDestroy cancel work that the worker thread has
	 * in progress.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set by a CANCEL request. It is checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate. Every send path relies on it being set.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Returns the playlist only if the file loaded without cancel or failure and is fresh enough;
	 * otherwise returns null and leaves the reason in status. Example: with maxAgeMillis 86400000
	 * and a file written 90000000 ms ago, age exceeds the limit and status becomes STALE. A
	 * timestamp in the future gives a negative age and is also STALE, unless maxAgeMillis <= 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Time is taken before reading, so the time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here; the LOADED broadcast is sent later by
						// onHandleIntent, after this returns.
						AudioService.onPlaylistLoaded(playlist);
					}
					// playlist file is too stale:
					else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves the playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
	 * empty filename, or an IOException instead gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing playlistFile here matters to onDestroy: it skips cancelling the file while
		// status is SAVING, so a save runs to its end.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) return;
		
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// send Intent to broadcast event:
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio260632_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the persisted status is on disk before the work moves on.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when no status was ever stored; otherwise it parses the stored enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts for both this and isSavingOrExpanding, because an expand request can end in
	 * a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Carries the current status name. Filename and playlist id extras are added only when
	 * non-null, so receivers must allow for either one to be missing.
	 */
	private void sendError(String filename, String playlistId) {
		// send Intent to broadcast event:
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio260632_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(Extras.EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Static, so it outlives a service instance between requests. It is set after a successful
	 * load or expand, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	//===============================================
	// Preferences:
	//===============================================
	
	private static final String PREFS_NAME = "com.prirolio.kpop.kpopringtonesoffline.Audio260632.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	//===============================================
	// Actions:
	//===============================================
	
	private static final String ACTION_PREFIX = PREFS_NAME + ".";
	
	/**
	 * All action strings start with the prefs name plus a dot.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	//===============================================
	// Broadcasts:
	//===============================================
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	//===============================================
	// Extras:
	//===============================================
	
	static class Extras {
		/**
		 * Extra keys use their own prefix, separate from ACTION_PREFIX.
		 */
		private static final String EXTRA_PREFIX = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.";
		
		private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
		private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
		private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
		
		/**
		 * Read as a long. A value of 0 or less turns off the age check.
		 */
		private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		
		/**
		 * These four hold string-array resource ids for EXPAND. The arrays go to
		 * PlaylistExpander.expand in files, titles, descriptions, track types order.
		 */
		private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		
		/**
		 * Has no effect when the filename extra is the empty string.
		 */
		private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	}
	
	public Audio260632_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio260632_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If the service is destroyed mid-load, the file is told to cancel. A running or pending
		// expansion is cancelled as well.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Audio260632_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extras.EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(Extras.EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before success, so a playlist that did load is still
					// reported as CANCELLED_LOADING.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio260632_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before sending, so receivers can fetch
							// it with getCurrentPlaylist.
							Audio260632_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Extras.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
						// receivers which one it was.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio260632_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Extras.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Extras.EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			// ------------------------------------
			else if (Audio260632_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist left by an earlier load or expand.
				Playlist sourcePlaylist = Audio260632_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
				else {
					String sourcePlaylistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(Extras.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Extras.EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(Extras.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Extras.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Extras.EXTRA_FILENAME);
					// Needs the flag set and a filename other than "". A null filename still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =          !"".equals(filename) && intent.getBooleanExtra(Extras.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander takes the source's id and name, and the source's order
							// and limit settings are copied onto it before expanding.
							playlistExpander = new Playlist.PlaylistExpander(this, sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descs[] = resources.getStringArray(descsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								
								playlistExpander.trackOrder = sourcePlaylist.trackOrder;
								playlistExpander.trackLimit = sourcePlaylist.trackLimit;
								playlistExpander.groupOrder = sourcePlaylist.groupOrder;
								playlistExpander.groupLimit = sourcePlaylist.groupLimit;
								
								playlist = playlistExpander
									.expand(files, titles, descs, trackTypes)
									.build();
							}
						}
					}
					// This checks the expander's own cancel state. The cancelled field was already
					// checked before expansion began.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, sourcePlaylistId);
					}
					else if (playlist != null) {
						// Steps run in this order: status, AudioService, current playlist,
						// broadcast, then the optional save. After a save, the final status is
						// SAVED or ERROR_SAVING, not EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						// send Intent to broadcast event:
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio260632_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio260632_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(Extras.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// save playlist file if EXTRA_SAVE_AFTER_EXPANDING is true:
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, sourcePlaylistId);
					}
				}
			}
			// ------------------------------------
			else if (Audio260632_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever the current playlist is. A null one gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Extras.EXTRA_FILENAME);
				savePlaylist(Audio260632_PlaylistManager.getCurrentPlaylist(), filename);
			}
			// ------------------------------------
			else if (Audio260632_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still being handled. The CANCEL intent still reaches onHandleIntent, which
	 * does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && 
			(Audio260632_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			
			if (playlistFile != null) {
				playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// Asks the service to stop, which leads to onDestroy and its own cancel checks.
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
