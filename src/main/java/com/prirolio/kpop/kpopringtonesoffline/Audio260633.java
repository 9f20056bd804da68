package com.prirolio.kpop.kpopringtonesoffline;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter three times, as click listener, item click
 * listener and context menu listener. Row taps therefore arrive in onItemClick, long presses in
 * onCreateContextMenu, and the control buttons wired in onCreate in onClick.
 */
public class Audio260633 extends AndromoActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ItemContextListener {

    private static boolean enabled = true;
    /**
     * A static ParentChecker shared by all instances; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;

    private AudioService audioService;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private TextView titleView;

    /**
     * Placeholder colors until applyToolbarTint runs from onCreate. activeTint colors the play,
     * pause, prev and next buttons and the texts. inactiveTint colors the shuffle and repeat
     * indicators when their mode is off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh action. It is set in onCreate for expandable
     * playlists and carried across recreation in the saved instance state.
     */
    private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before the options menu exists, so that
	 * onCreateOptionsMenu can expand the refresh action once the menu item is available.
	 */
	private boolean progressWhenReady;

    private AudioCacheService audioCacheService;
    private CacheController cacheBinding;
    private PlaylistCacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * When true, the next refreshList or service connection starts track 0 once and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested is set before each
     * bindService call, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * refreshList or onServiceConnected consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int toolbarSwatchColor;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;
    private int displayRotation = -1;

    /**
     * Stays -1 until onCreate resolves it with AppInfo.getAppNameResId. It feeds the app name used
     * as fallback share text.
     */
    int stationId = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track position saved while a
     * write-settings or storage permission request is open. Both are -1 when nothing is pending,
     * and every outcome path resets them.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Feature switches that decide which context menu entries exist and whether the share action
     * is offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility flipped by the blink runnable on each tick, so the current-time text alternates
     * between shown and hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * True when the playlist is built by the playlist manager service (load, expand, save) instead
     * of synchronously from resources. onStop, onRestart and onCreate branch on it.
     */
    private boolean playlistExpandable;

    // Track info dialog state.
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState records it and onPrepareDialog
     * restores it after the description is filled in.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. onPrepareDialog for dialog 3 reads it to start the
     * fetch, and it is parcelled across recreation so the fetch can restart.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * URL of the stream whose last metadata query failed; shouldQueryStream skips it. It is
     * declared volatile so that a write from any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onCreate then loads the playlist with a zero max age.
     */
    boolean showingTrackInfo;


    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the localized activity title, the same string onCreate puts on
        // the toolbar.
        return getString(R.string.Audio260633_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes come from a string-array resource, so the navigation parents can
        // change without code edits.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * An argument of -1 means "use the primary color of the theme named by the toolbar_theme
     * attribute". Any other value is taken as the color itself. The inactive color is then derived
     * from the same theme, and both colors are pushed onto each control that exists in the
     * inflated layout.
     */
    private void applyToolbarTint(int toolbarStyle) {
		if (toolbarStyle == -1) {
			int themeRef = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			// If the attribute resolves to 0 there is no toolbar theme, and activeTint keeps its
			// previous value.
			if (themeRef != 0) {
				activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeRef));
			}
		} else {
			activeTint = toolbarStyle;
		}

		// Starts equal to activeTint, so when there is no toolbar theme the indicators get the
		// same color as the buttons.
		inactiveTint = activeTint;
		int themeRef = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (themeRef != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeRef), activeTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
            // Shuffle and repeat start with the inactive color. updateShuffleIndicator and
            // updateRepeatIndicator recolor them once the modes are known.
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}


	// Broadcast receiver, receives Broadcast Intents from AudioService.
	public class AudioServiceReceiver extends BroadcastReceiver {
		 /**
		  * Every broadcast is ignored until isPlaylistActive holds, meaning the service is bound
		  * and holds this activity's playlist. Events about another screen's playlist therefore
		  * never touch these controls.
		  */
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();

			 if (!isPlaylistActive()) {		// not yet initialized?
				 return;
			 }

			 // Broadcast: a change to the service's player state has occurred.
			 if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.STATE_CHANGED".equals(action)) {
				 String stateTag = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.STATE");
				 intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);

				 // The STATE extra must hold the exact name of a PlayerState constant. A missing
				 // or unknown name makes valueOf throw inside the receiver.
				 AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateTag);
				 switch (newState) {
					 // While preparing, the pause button is shown as if playing, the blink is
					 // stopped, and progress resets to zero, so the previous track's position does
					 // not linger.
					 case Preparing:
					 	 if (audioService != null) {
					     	setTrackTitle(audioService.getNowPlayingText());
						 }
						 updatePlayPauseButtons(true);
				 		 stopBlinking();
				 		 if (seekBar != null) {
				     		 seekBar.setProgress(0);
						 }
				 		 setCurrentTimeText("0:00");
				 		 break;

					 // refreshPlaybackUi reloads duration, position and title from the service and
					 // restarts the one-second progress loop.
					 case Playing:
						 refreshPlaybackUi();
					 	 updatePlayPauseButtons(true);
						 stopBlinking();
						 break;

					 case Paused:
						 updatePlayPauseButtons(false);
						 // Pausing starts the blinking of the current-time text. The Preparing,
						 // Playing and Stopped states all call stopBlinking, which makes the text
						 // visible again.
						 if (blinkTimer != null) {
							 blinkTimer.start();
						 }
						 break;

					 case Stopped:
					     // onStop nulls seekBar, so it is looked up again here before being reset.
					     if (seekBar == null) {
						 	seekBar = (SeekBar) findViewById(R.id.seekbar);
						 }
					     if (seekBar != null) {
					         seekBar.setProgress(0);
						 }
						 setCurrentTimeText("0:00");
						 updatePlayPauseButtons(false);
						 stopBlinking();
						 // The title is blanked only when it shows real text; the no_track
						 // placeholder is left in place.
						 if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						 	setTrackTitle("");
						 }
						 break;
				 }

                 // Refresh the list rows.
                 RecyclerView.Adapter adapter = recyclerView.getAdapter();
                 if (adapter != null) {
                     adapter.notifyDataSetChanged();
                 }
			 } else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.POSITION_CHANGED".equals(action)) {
				 if (seekBar != null) {
					 // The position uses the same units as the seek bar's maximum, which
					 // refreshPlaybackUi sets from getDuration, and TimeFormatter turns it into
					 // text such as "0:00".
					 int position = intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.extra.SEEK_POSITION", 0);
					 seekBar.setProgress(position);
					 setCurrentTimeText(TimeFormatter.format(position));
				 }
			 } else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				 String nowPlayingText = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.NOW_PLAYING_TEXT");
				 // Null or empty text becomes the no_track placeholder. Non-empty text that
				 // arrives while the service is stopped is replaced with "", unless the title
				 // currently shows the placeholder. For example, "Song" after a stop clears a
				 // title that read "Song".
				 if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					 nowPlayingText = getString(R.string.no_track);
				 } else {
                     if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                         if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                             nowPlayingText = "";
                         }
                     }
                 }
                 setTrackTitle(nowPlayingText);
         	} else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.TRACK_CHANGED".equals(action)) {
             } else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.ERROR".equals(action)) {
                 String errorMessage = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.ERROR_MESSAGE");
                 // An error message replaces the track title. A broadcast without a message leaves
                 // the title unchanged.
                 if (errorMessage != null) {
                     setTrackTitle(errorMessage);
                 }
             }
		 }
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


    // Broadcast receiver, receives Broadcast Intents from Playlist Manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the five playlist manager actions registered in onStart. Each handled action
         * returns at once, so at most one branch runs per broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcast: the playlist was loaded. Proceed to refreshing the playlist.
            if ("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service only if the service has no
                // playlist or is using this one.
                boolean matchesCurrent = false;
                // Worked out before `playlist` is replaced, so it compares the service's list with
                // the old one. It is true when the service is bound with no playlist or with the
                // same list, and false when no service is bound.
                if (audioService != null) {
                    matchesCurrent = true;
                    if (audioService.getPlaylist() != null) {
                        matchesCurrent = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                // Read from the preferences before adoption, so the user's stored shuffle and
                // repeat choices override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands over the loaded list through its static slot. A null there
                // leaves the current playlist and UI untouched.
                Playlist currentPlaylist = Audio260633_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setupPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the preference-based modes back to the
                    // playlist file.
                    savePlaylist();
                    if (matchesCurrent) {
                        // matchesCurrent can only be true when audioService is non-null, so this
                        // call cannot hit a null service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // If nothing in the service matches, refreshPlaybackUi shows the disabled,
                    // no-track state.
                    refreshPlaybackUi();

					// If the audio is paused, start blinking the current-time field.
					if ((audioService != null) && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
                }
                return;
            }

            // Broadcast: the playlist was not loaded; expand it instead.
            if ("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays instead. expandPlaylist also shows the refresh progress until
                // PLAYLIST_EXPANDED or ERROR arrives.
                expandPlaylist();
                return;
            }

            // Broadcast: the playlist was expanded.
            if ("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding. The progress
                // indicator is hidden even when no playlist came back.
                boolean matchesCurrent = false;
                if (audioService != null) {
                    matchesCurrent = true;
                    if (audioService.getPlaylist() != null) {
                        matchesCurrent = audioService.getPlaylist().isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist currentPlaylist = Audio260633_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setupPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (matchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }

            // Broadcast: the playlist was saved.
            if ("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // Broadcast: an error has occurred while managing the playlist.
            if ("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. A
                // missing extra ends the handler with no effect.
                String statusString = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Failed while expanding a playlist. Stop the progress indicator.
                        case ERROR_EXPANDING:
                            // Only an expansion failure has visible state to undo, the refresh
                            // spinner. Load and save failures are ignored here.
                            hideRefreshProgress();
                            return;

                        case ERROR_LOADING:
                        	return;

                        case ERROR_SAVING:
                        	return;
                    }
                }
            }
        }
    }


	// Broadcast receiver, receives Broadcast Intents from the Ringtone Service.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone outcomes are consumed without any UI change; the receiver only keeps
			// these broadcasts registered while the activity is started.
			String action = intent.getAction();

			// Broadcast: ringtone was successfully set.
			if ("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}

			if ("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}


	/**
	 * Teardown order: persist the playlist, cancel the cache sync task, unbind the service,
	 * unregister the receivers, then drop view references. Once the receivers are gone, late
	 * broadcasts cannot reach the nulled views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the current playlist, unless the playlist manager is busy with it.
		if (playlistExpandable) {
			// The save is skipped while the manager reports a save or expansion in progress for
			// this screen.
			if (!Audio260633_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the Audio Service.
		if (serviceBound || serviceBindRequested) {
			// Unbinding also runs when the bind is only requested and not yet connected, because
			// bindService has already been called. Clearing both flags lets the next onStart bind
			// again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister our Broadcast Receivers.
		if (audioServiceReceiver != null) {
			// localBroadcastManager is set in onCreate, so it is non-null whenever a receiver
			// exists.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear references to views.
		titleView = null;
		seekBar = null;

		// Collapses the refresh action and clears the deferred-progress flag, so no spinner
		// survives into the next start.
		hideRefreshProgress();

	}

	/**
	 * Stops the refresh indicator now and cancels any deferred request, so onCreateOptionsMenu
	 * will not expand it again later.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Binds the playlist to the list, restores the saved scroll position, and then, only when the
	 * service is bound, starts one pending auto-play or refresh playback.
	 */
	private void refreshList() {
		// If there is no list view, return.
		if (recyclerView == null) {
            return;
        }

		// Force the list to refresh, either by creating a new adapter around the
		// playlist, or by handing the playlist to the existing adapter.
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, with this activity as all three listeners. Later
            // calls only swap the playlist into the existing adapter, which keeps scroll and
            // listeners intact.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260633));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" is written by savePlaybackState. It defaults to 0, the top row.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			boolean matchesCurrent = false;
			// A track requested through the AutoPlayTrack extra wins over a pending refresh. It is
			// played only if the service is stopped, or is paused on a different playlist.
			// Both flags are cleared so the request runs once.
			if (autoPlayTrack >= 0) {
				// For example, with autoPlayTrack 3: a stopped service, or a service paused on
				// another playlist, starts track 3. A service playing anything, or paused on this
				// list, keeps going and the request is dropped.
				matchesCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				refreshPending = false;
				return;
			}
			// Without a pending refresh there is nothing to play; the list was only redrawn.
			if (!refreshPending) {
				return;
			}
			matchesCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrent)) {
				playTrack(0);
			}
			refreshPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
		// activity's own getPreferences file, which holds listIndex, playerState and currentTrack.
		return getSharedPreferences("com.prirolio.kpop.kpopringtonesoffline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Records the first fully visible row, the player state name and the current track index in
	 * the activity-private preferences. refreshList reads listIndex back to restore scrolling.
	 */
	private void savePlaybackState() {
		// IF we don't have a layout manager, then just quit.
		if (layoutManager == null) {
			return;
		}

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
        // list. It is stored as 0 so the scroll restore gets a valid row.
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        // Update the preferences file with the current index position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously on the UI thread before onPause returns, and its
				// boolean result is not checked.
				editor.commit();
			}
		}
	}

	/**
	 * Only PHONE_TYPE_NONE counts as "no phone". A missing TelephonyManager is treated as capable,
	 * so the ringtone option stays available.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	/**
	 * If the refresh menu item exists, its action view is expanded now. Otherwise
	 * progressWhenReady records the request and onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		boolean showWhenReady = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showWhenReady = false;
		} else {
			showWhenReady = true;
		}
        progressWhenReady = showWhenReady;
	}


	/**
	 * Only the track-info and menu state is stored here. onCreate reads it back from its
	 * savedInstanceState, and onRestoreInstanceState adds nothing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		// The key "LastBad7Html" must match the one read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is up.
		// Otherwise no offset is stored, and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        // Pausing is the point where the scroll position and player state reach preferences, so
        // they survive even if the process is later killed.
        super.onPause();

        // Save the current playback state.
        savePlaybackState();

		// Clear the flag set when the instance is retained across a configuration change.
		retainingInstance = false;

	}

    /**
     * Makes `position` the playlist's current index, then asks the service to play it with a
     * play-action intent. The call is a no-op when the adapter has no item at that position.
     */
    private void playTrack(int position) {
    	// Make the selected track the playlist's current track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

        // recyclerView is set in onCreate; this method relies on it without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item == null) {
			return;
		}

        if (audioService != null) {
			// The whole playlist is handed over before the intent is sent, so the TRACK_INDEX
			// extra indexes into the list the service now holds.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoplay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", position);
			// startService keeps the service running on its own, independent of the binding, and
			// delivers the play command.
			startService(intent);
			// Dropping titleView makes refreshPlaybackUi treat the title as unset and rewrite it
			// from the service.
			titleView = null;

			// Once the service is started, bind to it so we can communicate with it.
			if (!serviceBound) {
				// The flag is set before bindService so onStart does not bind again. Once the
				// connection arrives, onServiceConnected runs refreshPlaybackUi.
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)   {
        // Find the submenu (shuffle mode group) in the menu resource hierarchy.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL ticks "on".
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Find the submenu (repeat mode group) in the menu resource hierarchy.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    // An unexpected repeat mode falls through to the OFF entry.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a toast; it never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
				break;

			case R.id.share: {
				String messageText = "";
				// Composes the share text from the service's now-playing title plus the item's URI
				// when it is shareable. For example, title "Song" with shareable URI u gives
				// listening_to("Song") + " " + u.
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							(!trackTitle.equals(getString(R.string.no_track)))) {
						messageText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUrl()) {
							if (messageText.length() > 0) {
								messageText += " ";
							}
							messageText += currentItem.uri;
						}
					}
				} else {
                    // With no service track, the playlist's current item is described through
                    // buildNowPlayingText instead. An index of -1 means no current item.
                    if ((playlist != null) && playlist.getCurrentIndex() != -1) {
                        messageText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				// The app name is the last fallback, so the share sheet never opens with empty
				// text.
				if (messageText.length() == 0) {
					messageText = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);
				handled = true;
				break;
			}

            case R.id.shuffle_mode_off: {
                // The shuffle entries leave `handled` false, so the item is also offered to super
                // and its result returned.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;            
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;            
            }

            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist. Without one the item is passed to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stop works even when this playlist is not the one playing, as long as the
                    // service is bound.
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved first, then the playlist is rebuilt from the resource
                // arrays, with progress shown until the manager replies.
                savePlaybackState();
				expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        // Items that neither this switch nor super handled report false.
        return handled;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


	/**
	 * Publishes a playlist descriptor (path, source, current modes, and the class name as id)
	 * through the manager's static slot. It then starts the manager with the resource ids of the
	 * four track arrays. The reply comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		// Create an intent to start the playlist manager, including all of
		// the parameters needed to expand and save the playlist.
		Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio260633_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio260633/playlist_741929_702704_260633";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		// The descriptor is published before startService sends the expand intent.
		Audio260633_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260633_track_files);
		intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260633_track_titles);
		intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260633_track_descriptions);
		intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260633_track_types);
		intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", "Audio260633_playlist.json");
		// The expanded list is also written to Audio260633_playlist.json, which is why the
		// expanded branch in PlaylistManagerReceiver does not save again.
		intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Publishes the current playlist through the manager's static slot and asks the manager to
	 * write it to Audio260633_playlist.json. The SAVED reply and save errors are ignored by the
	 * receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.action.SAVE",
				null, this, Audio260633_PlaylistManager.class);
		intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", "Audio260633_playlist.json");
		Audio260633_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while
	 * track info is being shown or fetched, and 86400000 ms (one day) otherwise.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
    	Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.action.LOAD",
				null, this, Audio260633_PlaylistManager.class);
		intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", "Audio260633_playlist.json");
		intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
    }

	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {		// track info
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {		// getting track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // removeDialog discards the cached progress dialog, so the next
                        // showDialog(3) creates and prepares a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

			default: {
                return super.onCreateDialog(id);
            }
        }
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title text instead of a
					// blank line.
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (heading, divider line, text) is shown only when its value
				// is non-empty. Otherwise it is set to GONE, so no blank space remains.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				// The stream statistics section is filled only when fillTrackInfo received
				// live-stream metadata.
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted to run after the description text set above has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Copied into a final local so the callbacks below capture this item even if the field
			// changes.
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// A live stream's metadata is fetched remotely unless its URL is the one whose
				// last query failed. In that case the dialog shows the item with the empty result
				// instead.
				if (item.type.isLiveStream()) {
					if (shouldQueryStream(item.uri)) {
						pendingInfoItem = item;
						// The callback records a failed URL, which stops later dialogs from querying
						// that stream again.
						RemoteMetadataTask task = new RemoteMetadataTask(new Audio260633DownloadCallback(this, item));
						infoTask = task;
						task.execute(item.uri);
						return;
					}
					// DownloadResult.empty() is the marker fillTrackInfo compares against by
					// identity to mean "no metadata".
					showTrackInfo(item, DownloadResult.empty());
					return;
				}

				pendingInfoItem = item;
				TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, item);
				// Asset tracks are opened as file descriptors through the AssetManager; any other
				// track is read by its URI in FileTrackInfoTask.
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					infoTask = task;
					try {
						String url = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// For example, folder "music" and uri "a.mp3" give "music/a.mp3". A null
						// or empty folder leaves "a.mp3" unchanged.
						String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor, and the catch below handles it.
						task.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingInfoItem = null;
						if (handler != null) {
							// After a failed open, the dialog still appears with only the item's
							// own fields, posted to run after this prepare call finishes.
							handler.post(new ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				FileTrackInfoTask task = new FileTrackInfoTask(listener);
				infoTask = task;
				task.execute(item.uri);
				return;
			}
			// With no pending item there is nothing to fetch. The removal and its toast are posted
			// so they run after the current showDialog call has returned.
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	// Show the track info dialog for the given item, using the stream metadata if any.
	void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					shouldQueryStream(item.uri);
				}
			});
		}
	}

	/**
	 * With metadata, the title becomes the item title, a blank line, and the stream title. The
	 * statistics text lists online or offline (serverStatus non-zero means online), current and
	 * unique listeners, peak, maximum and bitrate. Artist, album and year are set to "" here, so
	 * their sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult metadata) {
		String shoutcastText;
		// Identity comparison with the shared empty result: only real metadata adds the statistics
		// block.
		if ((metadata != null) && (metadata != DownloadResult.empty())) {
			String newline = System.getProperty("line.separator");
			// For example, item title "Radio" and stream title "Now" give "Radio", newline,
			// newline, "Now". An empty stream title leaves just "Radio".
			trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
					item.title + newline + newline + metadata.getStreamTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.serverStatus != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Ends the pending info fetch; called once its result is shown.
	void resetTrackInfo() {
		// cancel(true) allows the running task to be interrupted. The fields are cleared even when
		// no task exists.
		if (infoTask != null) {
			infoTask.cancel(true);
		}
		infoTask = null;
		pendingInfoItem = null;
	}

	// Called once the info fields are set: the info dialog opens scrolled to the top.
	void refreshTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	// Called around filling the info fields; onCreateDialog and onPrepareDialog build the dialog.
	void prepareTrackInfoDialog() {
	}

	// A stream is queried unless it is the one whose last query failed.
	private boolean shouldQueryStream(String url) {
		// A null URL is never queried, and neither is the exact URL stored in lastBadHtml.
		return (url != null) && !url.equals(lastBadHtml);
	}

    private static String getAnalyticsEventName() {
        // "Audio" lower-cased and formatted gives "audio_event".
        return String.format("%s_event", "Audio".toLowerCase());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 belongs to the system write-settings screen opened by
        // requestWriteSettings. The permission is checked again directly instead of trusting
        // resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // On grant, the saved group and position continue into the storage permission
                // step. On refusal, the pending request is dropped.
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    saveWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private String getTypeName(int type) {
        // Maps the three RingtoneManager types to their display names for the toasts. Any other
        // type throws IllegalArgumentException.
        int messageResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageResId);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items built by onCreateContextMenu carry the row position as their id, so -1 marks an
		// item this screen did not create.
		final int position = item.getItemId();
		// The item ID holds the track position.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		// The group ID selects the action and the item ID carries the track position.
		// onCreateContextMenu adds groups 1 to 4 and 6. Groups 11 to 19 are also accepted here.
		switch (item.getGroupId()) {
			// Groups 1 to 3 need write-settings first, then storage permission in
			// saveWithPermission. For example, group 2 at position 5 with both granted ends in
			// startSetRingtone(5, TYPE_NOTIFICATION).
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
					// Returns true even when the action is waiting on a permission screen or
					// dialog.
					return true;
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
					return true;
				}
				break;

			case 4:
				if (shareEnabled) {
					// Shares the chosen row's description text, with the app name as fallback,
					// through the system share sheet.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String messageText = buildNowPlayingText(audioItem);
							if (messageText.length() == 0) {
								messageText = getString(R.string.listening_to,
										AppInfo.getAppName(this, stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, messageText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					    	return true;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return true;
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingInfoItem must be set before showDialog(3), because
						// onPrepareDialog reads it to start the fetch.
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			case 11:	// cache; play when available
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
						// Create a PendingIntent that starts playback in the
						// audio service when the download is complete.
						int requestCode = IdGenerator.nextId();
						String title = audioItem.title;
						intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", position);
						intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							// The play intent carries the playlist id, the manager's action prefix
							// and a nested PendingIntent that reloads the playlist file, so the
							// service can find the list when the download finishes.
							intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_ID", playlist.id);
						}

						intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio260633_PlaylistManager.getActionPrefix());

						if ((title != null) && !title.isEmpty()) {
							intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TITLE", title);
						}

						Intent loadIntent = Audio260633_PlaylistManager.createLoadIntent(this, "Audio260633_playlist.json");
						PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
						intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

						if (pendingIntent != null) {
							// Use the bound cache service if there is one; otherwise
							// send it a download intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", true);
								intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
						return true;
					}
				}
				break;

			// Same download path as group 11 but without autoplay: the file is only cached.
			case 12:	// cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;

			case 13:	// cancel download
				// Cancelling needs the bound cache service. Without it the case breaks out of the
				// switch and still returns true at the end.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			// Both play groups start the tapped row exactly like a normal row click.
			case 14:	// play
			case 15:	// play
				playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
				break;

			case 16: {	// pause
				// Pause applies only when the chosen row is the current track of the playlist the
				// service is playing. Any other row is ignored but still reported as handled.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
                return true;
			}

			case 17: {	// stop
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
                return true;
			}

			case 18: {	// rewind to the start
				// On the current track, this seeks to 0 and resets the cached resume position. On
				// another row only the cached position is reset, which needs the bound cache
				// service. Rows are redrawn only when something changed.
				boolean postResult = false;
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						postResult = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						postResult = true;
					}

					if (postResult) {
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			case 19:	// delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deletes through the bound cache service when there is one, and otherwise
						// through a DELETE intent to AudioCacheService.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
							return true;
						} else {
							intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
				}
				break;

			default:
				// Groups this screen does not know go to the base class.
				return super.onContextItemSelected(item);
		}

		// Every case that breaks out of the switch lands here, so the item counts as handled even
		// if nothing ran.
		return true;
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the option menu. This adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        // The share action is pinned to the action bar with its icon or removed. The refresh
        // action is kept and remembered only when needRefreshAction holds, and any deferred
        // progress request is replayed once the item exists.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshMenuItem is what showRefreshProgress and hideRefreshProgress act on; a null
            // value makes them defer.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


	// Receives the connection to the audio service.
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			 // The binder is expected to be a ServiceBinder. The null checks that follow cover a
			 // reference that returns null.
			 audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			 // serviceBound goes true only here, so a pending playTrack or onStart bind finishes
			 // in this callback.
			 serviceBound = true;

			// Audio service is bound, so restore the playback controls.
			refreshPlaybackUi();

			// If the audio is paused, start blinking the current-time field.
			if ((audioService != null) && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
				if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist)) {
					// After adoption the adapter is given the service's object, so index changes
					// made by the service show in the rows.
					playlist = audioPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			        if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// The auto-play request plays here whatever the service state, unlike refreshList,
				// which also requires the service to be stopped or paused on another list.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);				// start the first track
					refreshPending = false;
                }
            }
			
			// Initialize the shuffle and repeat mode indicators.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is told its current file and then asked to load the cache
	 * database for this screen, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
  	    // Called when the connection with the service is established.
  	    @Override
  	    public void onServiceConnected(ComponentName className, IBinder service) {
  	        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
  	        cacheBound = true;

            // Initialize the audio cache database.
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Request that the cache service load the database.
            audioCacheService.requestLoad("Audio260633_cache.dat");
  	    }

  	    // Called when the connection with the service disconnects unexpectedly.
  	    @Override
  	    public void onServiceDisconnected(ComponentName className) {
  	        cacheBound = false;
			// Losing the connection clears the bound flag and the cacheBinding field;
			// audioCacheService itself is not reset here.
			cacheBinding = null;
  	    }
  	};

   
  	// Update an on-screen indicator to show the shuffle mode that is currently
  	// in operation.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = inactiveTint;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeTint;
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    // Update an on-screen indicator to show the repeat mode that is currently
    // in operation.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = inactiveTint;
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    // Set the app's shuffle mode, set the indicator, and display a toast.
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
        }

		// If connected to a service with a currently-loaded playlist, update
		// the service's playlist too, unless it is the one already shuffled above.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled only when its order differs from the list just
			// shuffled, for example when it is the same object, so one shuffle is not undone by a
			// second.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    
    // Set the app's repeat mode, set the indicator, and display a toast.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    
    // Get the repeat mode from the preferences file. If the remembered value is
    // not there, then look at the playlist value. If there is none, then look at
    // Service value.
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode = null;
		if (preferences != null) {
			String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

        if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
        }
        return mode;
    }

    // Get the shuffle mode from the preferences file. If the remembered value is
    // not there, then look at the playlist. If there is not playlist, then look at
	// the Service value.
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode = null;
		if (preferences != null) {
			String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
        }
        return mode;
    }

    
    // Display a short toast, re-using the same Toast object.
    private void showToast(String message) {
    	if ((message == null) || (message.length() <= 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    
    // Display a confirmation dialog with the specified message. Call the specified
    // click listener when the user makes a selection.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    
    // Update the play/pause button pair so they reflect whether the track is
    // currently playing. If so, hide the play button and show the pause button.
    private void updatePlayPauseButtons(boolean isPlaying) {
    	// "Playing" is forced off unless the service holds this playlist. For example, the service
    	// playing another screen's list still shows the play button here.
    	isPlaying &= isPlaylistActive();

        // Set visibility of the play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
            	playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        // Set visibility of the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Looks the seek bar up again on each call. With an active playlist it loads the duration,
	 * position and title from the service and installs the seek listener. Otherwise it disables
	 * the bar, zeroes the times, shows the no_track title and redraws the rows.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlaylistActive()) {
				seekBar.setEnabled(true);

				// If we don't have a current track, reset the progress.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when no title view is known yet, no text is set,
					// or the placeholder is showing, so an error message is not overwritten.
					if ((titleView == null) ||
							(statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeText = "0:00";
					int position = audioService.getPosition();
					// A position of -1 means the service has none yet; the bar and the time then
					// show zero.
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);

					int duration = audioService.getDuration();
					timeText = "0:00";
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					}
					setTotalTimeText(timeText);

					if (audioService.isPlaying()) {
						// Starts the progressUpdater loop, which reposts itself every 1000 ms
						// while the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Set a handler on the seek bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						// Only user drags seek. setProgress calls from the updater and the
						// broadcasts report fromUser false, so they do not loop back into seekTo.
						if (fromUser && (audioService != null)) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					public void onStopTrackingTouch(SeekBar seekbar) {
					}
				});

				// Set the visibility of the play/pause buttons to reflect the current state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				// Stop blinking the current-time field.
				stopBlinking();

                // Refresh the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}


    // Play/pause/stop/next/prev and mode button click handler.
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // A missing playlist plays index 0.
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // isPlaylistActive implies audioService is non-null, so the service call below is
            // guarded.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            }

        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            }

        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break; 
                
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break; 
                
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }        
        }
    }


	// Periodically update the position seek bar.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				String timeText = "0:00";
				if (position != -1) {
					timeText = TimeFormatter.format(position);
					seekBar.setProgress(position);
					setCurrentTimeText(timeText);
				} else {
					// -1 is passed as the progress, which the SeekBar clamps to its minimum.
					seekBar.setProgress(position);
					setCurrentTimeText(timeText);
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};


	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the current-time text between visible and invisible. stopBlinking stops
	 * the timer and leaves the text visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing. It is the value compared with the
		// no_track placeholder and saved across recreation.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, then appends the URI when it
	 * is shareable. For example, title "T", album "A", artist "R" gives "T (A, R)". An item with
	 * no title falls back to its URI. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;

				if ((album != null) && (album.length() > 0)) {
					hasAlbum = true;
				}
				if ((artist != null) && (artist.length() > 0)) {
					hasArtist = true;
				}
				if ((year != null) && (year.length() > 0)) {
					hasYear = true;
				}

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				text = title;

				if (item.hasShareableUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}


	private boolean canWriteSettings() {
		// Android 6.0 (API 23) and later require the write-settings grant. Earlier versions grant
		// it at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int type;
		switch (requestCode) {
			case 1:
			case 2:
			case 3:
				type = RingtoneManager.TYPE_RINGTONE;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					switch (requestCode) {
						case 1:
							type = RingtoneManager.TYPE_RINGTONE;
							break;

						case 2:
							type = RingtoneManager.TYPE_NOTIFICATION;
							break;

						case 3:
							type = RingtoneManager.TYPE_ALARM;
							break;
					}
					startSetRingtone(pendingItemIndex, type);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}


	/**
	 * True only when the service is bound and holds the same playlist as this screen. Playback
	 * broadcasts and controls are gated on this.
	 */
	private boolean isPlaylistActive() {
		return ((audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}


	/**
	 * Records the request, then explains it in a confirm dialog. OK opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult picks
	 * up. Cancel or dismissal drops the request.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		permissionRequestCode = requestCode;
		pendingItemIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "com.prirolio.kpop.kpopringtonesoffline"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}


	/**
	 * The second permission step, external storage. If it is missing, the method shows a rationale
	 * or requests the permission directly, and onRequestPermissionsResult finishes the job. If it
	 * is granted, the ringtone is started immediately and the pending request cleared.
	 */
	private void saveWithPermission(int requestCode, int position) {
		permissionRequestCode = requestCode;
		pendingItemIndex = position;

		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted. Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show message explaining why we need permission,
				// then re-present permission dialog if user OKs.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code comes from the field, which still holds
										// the value set above unless the dialog was dismissed
										// first.
										ActivityCompat.requestPermissions(Audio260633.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}

		// Permissions OK, so save the file.
		switch (requestCode) {
			case 1:
				startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startSetRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
		}

		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}


	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * then phone capability for the ringtone type. The item, the playlist folder and the type then
	 * go to SetRingtoneService, whose reply reaches SetRingtoneReceiver.
	 */
	private void startSetRingtone(int position, int type) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!mounted) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item =
					(playlist.isValidIndex(position) ? playlist.getItem(position) : null);
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			
			// For example, a device without telephony may still set a notification or alarm sound,
			// but a ringtone request shows the Wi-Fi-only toast.
			if (isPhoneCapable() || (type != RingtoneManager.TYPE_RINGTONE)) {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
				return;
			}
			
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarTextColor, int toolbarColor) {
		// A text color of -1 leaves the controls' background unchanged. toolbarColor is passed on,
		// and -1 there again means "take it from the theme".
		if (toolbarTextColor != -1) {
			toolbarSwatchColor = toolbarTextColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarTint(toolbarColor);
	}

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as NO_POSITION from a recycled row, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
		getActivityTitleForAnalytics();
    }


	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Use the selected track title as the context menu's title, if we can.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position,
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1,
						position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2,
						position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3,
						position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4,
						position, 0, R.string.audio_context_menu_share);
			}
		}
	}


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


	// Hand the new playlist to the service, keeping the service's current track where possible.
	private void setupPlaylist(Playlist newPlaylist) {
		// With no service playlist, the new list is simply handed over. A service list that
		// differs from `playlist` and is not the same playlist causes an early return, so the
		// service is left untouched.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equalsPlaylist(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the service's current index only while it still points at the item the
					// service reports as current. Otherwise look that item up in the new list,
					// first with indexOf and then by URL. If nothing is playing, the index is
					// -1.
					int index = servicePlaylist.getCurrentIndex();
					// For example, service index 4 still holding the service's current item X
					// keeps 4. If X now sits at index 2 of the new list, indexOf finds 2, with
					// indexOfUri as the fallback.
					if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied into the new list so the rows render the
				// right playing or paused state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner is reloaded into the same contentAdLayout container used in onCreate.
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		// Applies only to expandable playlists. A playlist last left EXPANDED is rebuilt, and a
		// SAVED one is reloaded from file with a one-day maximum age.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio260633_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio260633_activity_title);

		// Inflate the music controls.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Initialize references to some member variables.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

        // recyclerView is assumed present here, and several later methods use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Resolve the station ID if it is undefined.
		if (stationId == -1) {
			stationId = AppInfo.getAppNameResId(this);
		}

		boolean fetchingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				fetchingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        if (intent != null) {
        	// "AutoPlayTrack" names a row to start once the service is ready. -1 means none.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

		refreshPending = false;

		// Is there a load/expand operation in progress? This operation may have
		// been initiated by another activity in the same package.
		if (!Audio260633_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio260633_track_types, R.array.Audio260633_track_files);

			if (playlistExpandable) {
				// Show the refresh action in the action bar menu.
				needRefreshAction = true;

				// Load the saved playlist file.
				loadPlaylist(showingTrackInfo || fetchingTrackInfo ? 0 :
						86400000L);
			} else {
				// Synchronously create a playlist object.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio260633/playlist_741929_702704_260633";
				expander = expander.fromResources(this,
						R.array.Audio260633_track_files,
						R.array.Audio260633_track_titles,
						R.array.Audio260633_track_descriptions,
						R.array.Audio260633_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// On a fresh start the flags are computed here, because no saved state exists to
			// restore them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio260633_track_types, R.array.Audio260633_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show the refresh progress while the playlist is being expanded.
			if (Audio260633_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Let the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// The rotation is stored in displayRotation.
			displayRotation = display.getRotation();
		}
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a real
        // color.
        applyToolbarTint(-1);
    }


    @Override
	protected void onStart() {
		super.onStart();
        // The stored player type from PodcastPreferences is put into streamMode.
        streamMode = PodcastPreferences.getPlayerType(this);

		// Every time the activity returns to the foreground, bind to the Audio Service.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed. Binding alone does not deliver a
			// start command.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Create our Broadcast Receiver if we need one. 
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		// Create our Set Ringtone Broadcast Receiver if we need one.
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		// Create our Playlist Manager Broadcast Receiver if we need one.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260633.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// The playback UI is refreshed here, before any service connection exists.
		refreshPlaybackUi();
	}
	

	// Syncs the cache status of the playlist items with the player state.
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio260633 activity;

	    @Override
	    protected final void onCancelled() {
	    }
	    
	    @Override
	    protected final void onPostExecute(Object result) {
	    	// doInBackground always returns a Boolean, so the cast holds.
	    	boolean refresh = (Boolean) result; 
	        if (!isCancelled() && refresh) {
	            if (activity.recyclerView != null) {
	                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	        }
	    }

	    // Sync the playlist status with the cache status.
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean refresh = false;
			if ((activity.playlist == null) || (activity.audioCacheService == null)) {
				return refresh;
			}

			// File existence is checked only on Wi-Fi. Otherwise an item marked downloaded is
			// treated as missing and unmarked.
			boolean cacheAllowed = ConnectivityChecker.isWifiConnected();
			boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
			if (activity.audioService != null) {
				boolean matchesCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another playlist, AudioItem.empty() is used as the
				// current item, so no row in this list matches it.
				AudioItem currentItem = matchesCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();
 				for (int i = 0; i < count; i++) {
					if (isCancelled())
						break;

					final AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String url = item.uri;
					boolean isCurrent = item.isSameAs(currentItem);

					if (activity.audioCacheService.isDownloaded(url)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
						if (cacheItem.downloaded) {
							boolean missingFile = true;
							if (cacheAllowed && (activity.audioCacheService != null) &&
									(cacheItem.fileName != null) &&
									(cacheItem.fileName.length() > 0)) {
								String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
								File file = new File(filePath);
								missingFile = !file.exists();
							}

							if (missingFile) {
								activity.audioCacheService.setDownloaded(url, false);
								refresh = true;
							}
							// else leave the downloaded status as-is.
						} else {
							// An item whose status says DOWNLOADED but whose flag is unset is
							// marked downloaded if its file exists, and reset to NONE if it does
							// not.
							if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								boolean fileOK = cacheAllowed && activity.audioCacheService != null;
								if (fileOK) {
									fileOK = (cacheItem.fileName != null) && cacheItem.fileName.length() > 0;
									if (fileOK) {
										String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
										File file = new File(filePath);
										fileOK = file.exists();
									}
								}

								if (fileOK) {
									activity.audioCacheService.setDownloaded(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
								}
								refresh = true;
							}
						}

						CacheItem.CacheStatus cacheStatus = cacheItem.status;
						// Queued items start downloading only when downloads are allowed and the
						// item is a downloadable non-stream.
						if (downloadAllowed && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.download(item.uri);
							}
						} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
								(cacheStatus== CacheItem.CacheStatus.STREAMING)) {
							// A PLAYING or STREAMING status on a row that is no longer the current
							// track is reset to STOPPED.
							if (!matchesCurrent || !isCurrent) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
								refresh = true;
							}
						}
					}

					// Update status of the currently-playing item.
					if (matchesCurrent && isCurrent) {
						if (activity.audioService.isPlaying()) {
							AudioCacheService cacheService = activity.audioCacheService;
							CacheItem.CacheStatus newCacheStatus;
							if (activity.audioService.isStreaming()) {
								newCacheStatus = CacheItem.CacheStatus.STREAMING;
							} else {
								newCacheStatus = CacheItem.CacheStatus.PLAYING;
							}
							cacheService.setStatus(url, newCacheStatus);
							refresh = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
							refresh = true;
						}
					}
				}
			} else {	// Audio service is not active, but the cache service is.
				// Sync the status of all items in the playlist.
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled())
						break;
					
					final AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					
					String url = item.uri;
					if (activity.audioCacheService.isDownloaded(url)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
						if (cacheItem.downloaded) {
							boolean missingFile = true;
							if (cacheAllowed && (activity.audioCacheService != null) &&
									(cacheItem.fileName != null) &&
									(cacheItem.fileName.length() > 0)) {
								String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
								File file = new File(filePath);
								missingFile = !file.exists();
							}
							
							if (missingFile) {
								activity.audioCacheService.setDownloaded(url, false);
							} else {
								continue;
							}
						} else {
							if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (cacheAllowed && (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                    String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                    File file = new File(filePath);
									if (file.exists()) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
								}
							} else {
								continue;
							}
						}
						refresh = true;
					}
				}
			}
			
			return refresh;
		}

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies audio_main as the activity layout. It must contain the ids looked up in
		// onCreate, such as recycler and music_controls.
		setContentView(R.layout.audio_main);
	}
}
