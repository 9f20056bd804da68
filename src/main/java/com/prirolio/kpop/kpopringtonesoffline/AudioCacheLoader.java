package com.prirolio.kpop.kpopringtonesoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AudioCacheLoader service class.
 * Handles background loading of audio cache maps.
 * <p/>
 * An IntentService performs the work in a separate thread and stops 
 * itself as soon as possible.
 */
public class AudioCacheLoader extends IntentService {

	private final static String PACKAGEPREFIX = "com.prirolio.kpop.kpopringtonesoffline";
	private final static String EXTRA = PACKAGEPREFIX + ".extra";
	private final static String ACTIONPREFIX = PACKAGEPREFIX + ".AudioCacheLoader.";
	private final static String BROADCASTPREFIX = ACTIONPREFIX + "broadcast.";
	
	/** Actions are commands sent to the service to perform a background task. */
	private final static String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";
	
	/** Extra keys for actions. */
	//Audio Cache Map filename
	private final static String EXTRA_FILENAME = EXTRA + ".FILENAME";
	
	/** Broadcasts (results) sent by the service. */
	// Indicates that the audio cache map first check and load was cancelled
	private final static String BROADCAST_LOAD_CANCELLED = BROADCASTPREFIX + "CANCELLED";
	// Indicates that the audio cache map first check and load was performed
	private final static String BROADCAST_LOADED = BROADCASTPREFIX + "LOADED";
	// Indicates that the audio cache map file was not found in the location provided
	private final static String BROADCAST_FILE_NOT_FOUND = BROADCASTPREFIX + "FILE_NOT_FOUND";
	// Indicates that an error occurred
	private final static String BROADCAST_ERROR = BROADCASTPREFIX + "ERROR";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Created on the worker thread and cancelled from the main thread in onStartCommand and
     * onDestroy; the worker keeps its own reference, since onDestroy clears this one.
     */
    private volatile CancelSignal cancelSignal;

	/** Constructor */
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Destroying the service cancels any load still running on the worker thread.
		if(cancelSignal != null) {
			cancelSignal.cancel();
			cancelSignal = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A CANCEL was handled in onStartCommand; its queued copy is no load.
		if(ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String cacheFilename = intent.getStringExtra(EXTRA_FILENAME); 
		// A null or empty filename skips loading and falls through to the ERROR broadcast.
		if(cacheFilename != null && cacheFilename.length() > 0) {
			final CancelSignal signal = cancelSignal = new CancelSignalImpl();
			try {
				final AudioCacheMap cacheMap = new AudioCacheMap(null);
				cacheMap.load(this, cacheFilename, signal);
				// A cancelled load is never handed to AudioCacheService.
				if(!signal.isCancelled()) {
					// The map is published before the LOADED broadcast, so receivers can fetch it
					// straight away.
					AudioCacheService.putCacheMap(cacheFilename, cacheMap);
					Intent reply = new Intent();
					reply.setAction(BROADCAST_LOADED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					if(intent != null) {
						// All request extras are copied back, so receivers get the filename and
						// anything else the caller sent.
						reply.putExtras(intent.getExtras());
					}
					broadcastManager.sendBroadcast(reply);
					return;
				} else {
					Intent reply = new Intent();
					reply.setAction(BROADCAST_LOAD_CANCELLED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					if(intent != null) {
						reply.putExtras(intent.getExtras());
					}
					reply.putExtra(EXTRA_FILENAME, cacheFilename);
					broadcastManager.sendBroadcast(reply);
					return;
				}
			} catch (FileNotFoundException fnfe) {
				Intent reply = new Intent();
				reply.setAction(BROADCAST_FILE_NOT_FOUND);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null) {
					reply.putExtras(intent.getExtras());
				}
				broadcastManager.sendBroadcast(reply);
				return;
			} catch (IOException ioe) {
				// Other I/O errors fall through to the ERROR broadcast.
				ioe.printStackTrace();
			}
		}
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent == null) {
			broadcastManager.sendBroadcast(reply);
			return;
		}
		reply.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(reply);
	}
	
	 @Override
	 public int onStartCommand(final Intent intent, final int flags, final int startId) {
		 if(intent != null) {
			 final String action = intent.getAction();
			 // Cancel runs here, ahead of the queue, so it reaches a load already in progress.
			 // Afterwards the cancel intent is queued like any other.
			 if(action != null && action.equals(ACTION_CANCEL)) {
				 if(cancelSignal != null) {
					 cancelSignal.cancel();
				 }
				 stopSelf();
			 }
		 }
		 return (super.onStartCommand(intent, flags, startId));
	 }
	 
}
