/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the action: loading goes through
 * loadPlaylist, while expansion builds a new playlist from four string-array resources and can
 * then call savePlaylist. Every state change goes through setStatus, which also stores the status
 * name in private shared preferences, so static helpers such as isLoadingOrExpanding can read it
 * from other components through readStatus. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expansion and saving then work on. Cancel commands are handled in
 * onStartCommand on the main thread, which sets flags that the worker code checks after each step.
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

public class Audio260625_PlaylistManager extends IntentService
{
	/*
	 * ACTION_LOAD variables
	 */
	private static final String ACTION_LOAD = "com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/*
	 * ACTION_SAVE variables
	 */
	private static final String ACTION_SAVE = "com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/*
	 * ACTION_EXPAND variables
	 */
	private static final String ACTION_EXPAND = "com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.action.EXPAND";
	/**
	 * Resource ids of string arrays that expansion reads with getStringArray; each one defaults to
	 * 0 when the extra is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/*
	 * Common control command variables
	 */
	private static final String ACTION_CANCEL = "com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.action.CANCEL";
	
	/*
	 * Intent extras
	 */
	public static final String EXTRA_FILENAME = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries a PlaylistStatus name in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.STATUS"; 
	/**
	 * Read only during expansion, and only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Zero or a negative value turns off the staleness check in loadPlaylist; when the extra is
	 * absent, onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/*
	 * General status broadcast
	 */
	private static final String BROADCAST_PLAYLIST_ERROR = "com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/*
	 * Playlist status values
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and set
	 * cancel state on them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel command and never reset in this class, so later loads, and expansions with a
	 * current playlist, handled by this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/*
	 * Instance of current playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Builds an explicit load intent with a max age of 0, so the staleness check is off and the
	 * one-day default applies only to load intents that lack the extra.
	 */
	static Intent newLoadIntent (Context context, String filename)
	{
		Intent result = new Intent (ACTION_LOAD, null, context, Audio260625_PlaylistManager.class);
		result.putExtra (EXTRA_FILENAME, filename);
		result.putExtra (EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return result;
	}
	
	/**
	 * The name passed to the superclass labels the service's worker thread.
	 */
	public Audio260625_PlaylistManager ()
	{
		super ("Audio260625_PlaylistManager");
	}
	
	/**
	 * Returns null on cancel, failure, staleness or a missing file. When a file is reported
	 * cancelled, the status is left unchanged here; a failure records ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		
		// Start with a new playlistFile object
		playlistFile = new Playlist.PlaylistFile ();
		if (playlistFile == null)
		{
			return result;
		}
		
		try
		{
			// The time is taken before loading, so the time the load itself takes does not count
			// toward the file's age.
			long now = System.currentTimeMillis ();
			
			// Try to load it
			playlistFile.load (this, filename);
			
			// Not cancelled or error?
			if (! playlistFile.isCancelled () && ! playlistFile.isFailed ())
			{
				long age = now - playlistFile.timestamp;
				// Example: with a max age of 86,400,000 and a file modified 25 hours ago, age is
				// 90,000,000, so the status is STALE. A modification time in the future also
				// counts as stale.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus (PlaylistStatus.STALE);
				}
				else
				{
					// Got it, build and update status
					result = playlistFile.toPlaylist (this);
					setStatus (PlaylistStatus.FRESH);
					// The audio service receives the playlist before onHandleIntent makes it
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded (result);
				}
			}
			else if (playlistFile.isFailed ())
			{
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException fnf)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first;
			// otherwise a missing file would be reported as ERROR_LOADING.
			setStatus (PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus (PlaylistStatus.ERROR_LOADING);		
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus (ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences ("com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains ("STATUS"))
		{
			result = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Matches the start of every action and broadcast name in this class, so a receiver can
	 * recognise them by prefix; the extra keys use a different prefix.
	 */
	public static String getActionPrefix ()
	{
		return "com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.";
	}
	
	/**
	 * Replaces the playlist that ACTION_EXPAND and ACTION_SAVE work on.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist (Playlist playlist, String filename)
	{
		// Fail fast if there is no playlist or no filename
		if (playlist == null || filename == null || "".equals (filename))
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
			return;
		}
				
		// onDestroy checks for SAVING so that a save in progress can finish instead of being
		// cancelled.
		setStatus (PlaylistStatus.SAVING);
		
		// Start with a new playlistFile object
		playlistFile = new Playlist.PlaylistFile (playlist);
		if (playlistFile == null)
		{
			return;
		}
		
		try
		{
			// Try to save it
			playlistFile.save (this, filename);
			setStatus (PlaylistStatus.SAVED);
			
			// We inform the caller using a broadcast
			Intent intent = new Intent ();
			intent.setAction (BROADCAST_PLAYLIST_SAVED);
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			intent.putExtra (EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast (intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}
	
	/**
	 * Updates the in-memory status and stores its name under the key STATUS; commit writes
	 * synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences ("com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putString ("STATUS", newStatus.name ());
				editor.commit ();
			}
		}
	}
	
	/**
	 * The status extra holds whatever was set last, so callers set the failing status before
	 * calling this; the filename and playlist id are added only when they are not null.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		// We inform the caller of the error using a broadcast
		Intent intent = new Intent ();
		intent.setAction (BROADCAST_PLAYLIST_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_STATUS, status.name ());
		if (filename != null)
		{
			intent.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast (intent);
	}
	
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();
		// Obtained here rather than in the constructor because the service's context is attached
		// only by the time onCreate runs.
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	/**
	 * These helpers read the stored status rather than the instance field, so callers need no
	 * reference to a running service.
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		return Audio260625_PlaylistManager.readStatus (context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = Audio260625_PlaylistManager.readStatus (context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = Audio260625_PlaylistManager.readStatus (context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A pending or running load is flagged for cancellation unless the status is SAVING; a pending
	 * or running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy ()
	{
		// Clean up the PlaylistFile object
		if (status != PlaylistStatus.SAVING) // Allow saving to complete on exit
		{
			if (playlistFile != null && (playlistFile.isPending () || playlistFile.isRunning ()))
			{
				playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}		
		}
		
		// Clean up the PlaylistExpander
		if (playlistExpander != null && (playlistExpander.isRunning () || playlistExpander.isPending ()))
		{
			playlistExpander.cancel ();
		}
		super.onDestroy ();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		// IntentService calls this on one worker thread, one intent at a time, so a load, an
		// expansion and a save never overlap within one instance.
		if (intent != null)
		{
			final String action = intent.getAction ();
			
			if (ACTION_LOAD.equals (action))
			{
				// LOADING is recorded before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole load.
				setStatus (PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); 

				if (filename == null || "".equals (filename))
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					// An empty filename is still put in the error broadcast, because
					// broadcastError drops only a null filename.
					broadcastError (filename, null);
					return;
				}
				else
				{
					Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);

					// Abort if we were cancelled
					if (cancelled 
							|| (playlistFile != null && playlistFile.isCancelled ())
							|| (playlistExpander != null && playlistExpander.isCancelled ()))
					{
						// Cancellation is checked before the result, so a cancel takes precedence
						// even when the playlist did load.
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					else if (playlist != null)
					{
						// Broadcast loaded playlist
						if (playlist != null)
						{
							Intent plIntent = new Intent ();
							plIntent.setAction (BROADCAST_PLAYLIST_LOADED);
							plIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// The playlist becomes currentPlaylist before the broadcast is sent,
							// so receivers can fetch it with getCurrentPlaylist.
							Audio260625_PlaylistManager.setCurrentPlaylist (playlist);
							plIntent.putExtra (EXTRA_FILENAME, filename);
							plIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast (plIntent);
						}
					}
					else
					{
						// We inform the caller that the playlist was not loaded
						Intent plIntent = new Intent ();
						plIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
						plIntent.addCategory (Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						plIntent.putExtra (EXTRA_STATUS, status.name ());
						plIntent.putExtra (EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast (plIntent);
					}
				}
				return;
			}
			else if (ACTION_EXPAND.equals (action))
			{
				// EXPANDING is set even when there is no current playlist; in that case it is then
				// replaced by ERROR_EXPANDING.
				setStatus (PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String playlistId = null;

				if (currentPlaylist != null)
				{
					playlistId = currentPlaylist.id;
					// getStringArray throws Resources.NotFoundException for an id of 0, so all
					// four ids must be supplied for expansion to proceed.
					int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0x00);
					int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0x00);
					int descResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0x00);
					int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0x00);
					String filename = intent.getStringExtra (EXTRA_FILENAME);
					
					boolean doSave = false;
					// A null filename passes this check; if saving is then requested, savePlaylist
					// rejects the null name with ERROR_SAVING.
					if (! "".equals (filename))
					{
						doSave = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// This is an interruptible operation, so check for that.
					if (cancelled)
					{
						// A cancel that arrived before expansion started ends here, with the
						// current playlist's id in the error broadcast.
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						// All preflight checks satisfied, let's expand!
						Resources resources = getResources();
						if (resources != null)
						{
							// Create the expander for the current playlist
							playlistExpander = new Playlist.PlaylistExpander (this, currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null)
							{
								// The four arrays go to expand in this order: files, titles,
								// descriptions, track types.
								String[] files = resources.getStringArray (filesResId);
								String[] titles = resources.getStringArray (titlesResId);
								String[] descriptions = resources.getStringArray (descResId);
								String[] trackTypes = resources.getStringArray (trackTypesResId);
								// The URLs and sort key come from the current playlist, so the
								// expanded playlist keeps them.
								playlistExpander.imagesUrl = currentPlaylist.imagesUrl;
								playlistExpander.audioUrl = currentPlaylist.audioUrl;
								playlistExpander.thumbsUrl = currentPlaylist.thumbsUrl;
								playlistExpander.sortKey = currentPlaylist.sortKey;
								
								// Build the track list from the resource arrays
								playlist = playlistExpander.expand (
										files,
										titles,
										descriptions,
										trackTypes)
										.build ();
							}
						}
					}
					
					// Abort if we were cancelled
					if (playlistExpander != null && playlistExpander.isCancelled ())
					{
						// A cancel that arrives while expand runs is detected here through the
						// expander, once expand has returned.
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
					else if (playlist != null)
					{
						// Finished expanding, update status and inform any listening UI
						setStatus (PlaylistStatus.EXPANDED);
	
						// Inform the audio service
						AudioService.onPlaylistExpanded (playlist);
						
						if (playlist != null)
						{
							// We inform the caller using a broadcast
							Intent plIntent = new Intent ();
							plIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
							plIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only here, after the audio service
							// has been passed the expanded one.
							Audio260625_PlaylistManager.setCurrentPlaylist (playlist);
							plIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast (plIntent);
						}
						
						// The save runs after the expanded playlist has become current, and its
						// own status, SAVED or ERROR_SAVING, replaces EXPANDED.
						if (doSave)
						{
							savePlaylist (playlist, filename);
						}
					}
					else
					{
						// The playlist could not be expanded
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						// Reached when getResources returned null or build produced no playlist.
						broadcastError (null, playlistId);
					}
				}
				else
				{
					// There is no current playlist to expand
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					// No playlist id is available here, so the broadcast carries only the status.
					broadcastError (null, null);
				}
				return;
			}
			else if (ACTION_SAVE.equals (action))
			{
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus (PlaylistStatus.SAVING);
				savePlaylist (currentPlaylist, intent.getStringExtra (EXTRA_FILENAME));
				return;
			}
			
			else if (ACTION_CANCEL.equals (action))
			{
				// Nothing to do here; cancelling is handled in onStartCommand.
				return;
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job that is
	 * running instead of waiting behind it; the cancel intent is still passed on and does nothing
	 * when it reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals (action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel ();
				}
				// Stopping the service triggers onDestroy, which again cancels a pending or
				// running load or expansion.
				stopSelf ();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}
}
