/*
 * Runs one screen that lists a fixed set of audio tracks, drives playback through a bound
 * AudioService, and offers per-track actions: ringtone, notification or alarm sound, sharing,
 * cache downloads and a track-info dialog. The playlist is either built directly from resource
 * arrays or, when expandable, loaded, expanded and saved by Audio260625_PlaylistManager. The
 * manager's results come back as local broadcasts to PlaylistManagerReceiver and reach the service
 * through syncServicePlaylist. onStart binds the service and registers three receivers; onStop
 * unbinds, unregisters and saves the playlist, and audioService stays null until the connection
 * callback runs. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * activity's and the service's playlist. Permission flows park their request in pendingRequestCode
 * and pendingTrackIndex until a dialog, activity result or permission result resumes or clears
 * them.
 */
package com.prirolio.kpop.kpopringtonesoffline;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu callback, so row taps arrive in onItemClick and row long-presses in
 * onCreateContextMenu.
 */
public class Audio260625 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean enabled;
    /**
     * Shared by every instance of the screen; it is created in the static initializer and
     * consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentResolver;
    /**
     * Each of the three receivers is created and registered in onStart and unregistered and set to
     * null in onStop, so a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers the receivers on it, so the receivers hear
     * only broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Re-read from PodcastPreferences on each onStart and holds STREAM until then.
     */
    private PlayerType playerType;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Updated only when the toolbar swatch supplies a real colour, that is, a value other than -1.
     */
    private int toolbarColor;
    /**
     * Phase flag for the blinker runnable: false means the next tick hides the current-time text,
     * true means it shows it again.
     */
    private boolean blinkOn;
    /**
     * Remembers a refresh animation that was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
     * playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Held only while needRefresh keeps the refresh item in the menu; the animation methods fall
     * back to startProgress when it is null.
     */
    private MenuItem refreshItem;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved in the bundle and reapplied after the dialog is
     * laid out; refreshTrackInfoFields and showTrackInfo reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * String resource id of the app name, resolved lazily in onCreate and used as fallback share
     * text.
     */
    int appNameRes;
    /**
     * Rotation of the default display recorded in onCreate; it stays -1 when no display is
     * available.
     */
    private int displayRotation;
    /**
     * True when the track resources describe a playlist that must be loaded or expanded through
     * the playlist manager rather than built in place.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean restartingForConfig;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; other code
     * compares it with the no_track string to decide whether to overwrite the title, and it is
     * saved in the bundle.
     */
    private String statusText;
    /**
     * These track-info strings feed dialog 2; onPrepareDialog hides any section whose value is
     * null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel clears it;
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched behind progress dialog 3; it is saved as a parcelable so a
     * fetch in flight is noticed after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; it is cancelled by the progress dialog's cancel, resetTrackInfo and
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * A live-stream uri equal to this value skips the remote metadata fetch in onPrepareDialog
     * (see isDifferentHtml); the field is volatile and saved in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Together with pendingTrackIndex, records which sound type and track a permission flow will
     * set once permission arrives; -1 in both means nothing is pending, and they are always
     * cleared together.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; it is played once both the
     * service and the playlist exist, then reset to -1 so it plays at most once.
     */
    private int autoPlayTrack;
    /**
     * When set, track 0 is started on the same conditions as autoPlayTrack; onCreate clears it.
     */
    private boolean autoPlayFirst;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, so the two then share one object.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; null means the player
     * service is not connected.
     */
    private AudioService audioService;
    private CacheController cacheController;
    /**
     * Set by cacheConnection; the cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache records; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These views are looked up lazily by their setters; onStop clears seekBar and titleView so
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast is reused so a new message replaces the visible one instead of queueing behind it.
     */
    private Toast toast;
    /**
     * Both colours start from the same constant and are replaced by applyThemeColors once the
     * toolbar theme or swatch is known.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is set by the connection callback, while serviceBinding marks a bindService
     * call still pending; onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags gate the context-menu entries, the share action and the matching handlers; the
     * constructor sets them all to true.
     */
    private boolean showRingtone;
    private boolean showNotification;
    private boolean showAlarm;
    private boolean showShare;
    private boolean showShareAction;
    /**
     * Created in the constructor, which runs on the main thread for an activity, so posted
     * runnables touch the UI safely from task callbacks.
     */
    private final Handler handler;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Started when the service reports Paused on this playlist and stopped by stopBlinking, which
     * also restores the time text.
     */
    private Blinker blinker;
    /**
     * Started by refreshPlaybackUi while the service is playing.
     */
    private Runnable progressUpdater;

    public Audio260625() {
        // -1 marks values not known yet: the app name resource, the pending permission request and
        // track, the display rotation and the auto-play track.
        this.appNameRes = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.showRingtone = true;
        this.showNotification = true;
        this.showAlarm = true;
        this.showShare = true;
        this.showShareAction = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect: refreshes the UI, blinks if paused, reconciles which playlist instance the
        // activity and the service use, then plays any pending auto-play track.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service object; a null result leaves
                // audioService null, and the later checks treat that as not connected.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                refreshPlaybackUi();
                // A service already paused on this playlist gets the blinking time straight away,
                // the same signal the Paused broadcast gives.
                if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // Reconciles playlists: if the service holds a non-empty playlist that is the same
                // playlist as ours, the activity adopts the service's instance so list highlight
                // and order match playback; if the service holds none or an empty one, it is given
                // ours.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // A service busy with a different non-empty playlist is left alone, so
                        // playback started from another screen keeps running.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Every handover of a playlist to the service in this class sets
                            // startIndex to 0 and turns autoplay off.
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                    }
                    // The intent's track wins over autoPlayFirst; both are consumed here, so
                    // refreshList cannot play the same request a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
                // Indicators are drawn from the stored preferences, which are readable before any
                // playlist exists.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; audioService keeps its last reference until
                // onDestroy.
                serviceBound = false;
            }
        };
        // On connect, records the cache service and hands it two file names: one set as current
        // and one requested for loading.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.requestLoad("Audio260625_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheController = null;
            }
        };
        // Toggles the current time display while playback is paused
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Example: blinkOn false makes this tick hide the time and flip the flag to true,
                // and the next tick shows it again, giving one on-off cycle per two ticks.
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
        this.infoTask = null;
        this.lastBadHtml = null;
        // Runs once a second while playing: reads the position, moves the seek bar and time text,
        // then reposts itself through the seek bar. The loop ends by itself when playback is not
        // playing, and refreshPlaybackUi starts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        // -1 means the service has no position; the bar clamps a negative progress
                        // to its minimum, and the text shows 0:00.
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.format(currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text as the title followed by the non-empty parts of artist, album and year in
     * brackets. Example: title "Track 1", artist "Band", album "Live" and no year give "Track 1
     * (Band, Live)". A shareable URL is appended after a space, and the result is wrapped in the
     * listening_to string.
     */
    private String describeItem(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Without any of artist, album or year, the title stands alone with no brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String t = title + " (";
                    if (hasArtist) {
                        t += artist;
                        if (hasAlbum) {
                            t += ", " + album;
                        }
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasAlbum) {
                        t += album;
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasYear) {
                        t += year;
                    }
                    title = t + ")";
                }
                // The title is non-empty in this branch, so the space is added before the URL.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // Without a title, the item's uri is used as the text; an item with neither still
                // yields the listening_to string formatted with an empty text.
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        // The request is parked first so the rationale dialog, the permission result or a later
        // write-settings result can resume or clear it.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Storage write permission is required before any sound is set; if it is already granted,
        // the work starts at once.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When the system says a rationale is due, the user confirms first, and only the
                // positive button goes on to request the permission.
                this.showConfirmDialog(this.getString(
                        R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // showConfirmDialog passes the same listener to both buttons, so
                            // this code is the only way to tell them apart.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code passed to requestPermissions is the stored 1, 2
                                // or 3, which onRequestPermissionsResult maps back to a sound
                                // type.
                                ActivityCompat.requestPermissions(Audio260625.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE"
                                        }, pendingRequestCode);
                                break;
                            }
                            // Any other button value is treated like cancel and clears the parked
                            // request.
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Dismissing the dialog by back or touch outside also clears the parked
                        // request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the permission is requested directly; requestCode
                // doubles as the permission request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            // Maps request codes to ringtone types: 1 to 1, 2 to 2, and 3 to 4 (alarm). Example:
            // an alarm request for track 5 calls startSetRingtone(5, 4). Other codes start
            // nothing, but the parked request is still cleared below.
            switch (requestCode) {
                case 1: {
                    this.startSetRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.startSetRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.startSetRingtone(trackIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private String getTypeName(final int ringtoneType) {
        int stringRes;
        // Accepts exactly the three ringtone types used in this class: 1 ringtone, 2 notification
        // sound, 4 alarm sound; any other value throws IllegalArgumentException, so callers must
        // map request codes first.
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1: {
                    stringRes = R.string.ringtone;
                    break;
                }
                case 2: {
                    stringRes = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        } else {
            stringRes = R.string.alarm_sound;
        }
        return this.getString(stringRes);
    }

    /**
     * maxAgeMillis is the maximum accepted age of the saved playlist. 86400000 is 24 hours.
     */
    private void loadPlaylistService(final long maxAgeMillis) {
        // Asks the playlist manager to load the saved playlist; the answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by PlaylistManagerReceiver.
        final Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.action.LOAD", null, this, Audio260625_PlaylistManager.class);
        // The same JSON file name is used by savePlaylist, expandPlaylist and the group-11 load
        // intent, so all of them read and write one file.
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", "Audio260625_playlist.json");
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio260625_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio260625.parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int tintColor) {
        // -1 means the swatch gave no colour; the controls background then keeps whatever it had.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Tint is applied even without a swatch; a tint of -1 makes applyThemeColors fall back to
        // the toolbar theme.
        this.applyThemeColors(tintColor);
    }

    private boolean isDifferentHtml(final String uri) {
        boolean different = false;
        // Example: with lastBadHtml null, any non-null uri gives true; a uri equal to lastBadHtml
        // gives false, and so does a null uri.
        if (uri != null && !uri.equals(this.lastBadHtml)) {
            different = true;
        }
        return different;
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // touch outside goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void savePosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible (for example an empty list), which is stored as 0
            // so refreshList scrolls to the top.
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            // getPreferences is the activity's own file, separate from getPrefs, which holds the
            // shuffle and repeat modes.
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    // Player state and current index are saved only when a playlist exists; the
                    // list index is saved in any case.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns or before expandPlaylist starts.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Called when a fetch finishes: it clears the fetch state at once, then on the handler closes
     * progress dialog 3, fills the track-info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem pendingItem, final DownloadResult downloadResult) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // The parameter shadows the field, so the runnable still has the item after the field
            // is cleared above.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio260625.this.removeDialog(3);
                    String metadataText;
                    // A null result or the very DownloadResult.empty() instance (compared by
                    // reference) means no stream data: only the item title is shown, and the
                    // metadata section stays empty and hidden.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title is placed under the item title after a blank
                        // line, using the platform's line separator.
                        if (downloadResult.getStreamTitle().length() > 0) {
                            trackTitle = pendingItem.title + lineSeparator + lineSeparator + downloadResult.getStreamTitle();
                        } else {
                            trackTitle = pendingItem.title;
                        }
                        // Builds a five-line block: online or offline (serverStatus non-zero means
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        metadataText = getString(
                                (downloadResult.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners,
                                downloadResult.currentListeners, downloadResult.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    } else {
                        trackTitle = pendingItem.title;
                        metadataText = "";
                    }
                    trackShoutcast = metadataText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for stream info.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = pendingItem.description;
                    // Scroll resets so new info opens at the top, and showingTrackInfo must be set
                    // before showDialog(2) because onPrepareDialog fills the view only while it is
                    // true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Ends the fetch behind dialog 3, so it is not saved as running or cancelled later.
     */
    void resetTrackInfo() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
        }
        this.infoTask = null;
        this.pendingItem = null;
    }

    /**
     * New track info is shown from the top of the dialog. onPrepareDialog fills the views.
     */
    void refreshTrackInfoFields() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 needs no preparation beyond onPrepareDialog.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, stores it, and shows
     * toastText as a toast when it is non-empty. SEQUENTIAL only sets the mode, and no reordering
     * happens here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        // The activity's playlist is reshuffled every time SHUFFLE is applied, including when it
        // was already on.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // A service playlist that already has the activity's order is not shuffled
                    // again; this also covers the case where both fields hold the same instance
                    // after onServiceConnected.
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The list is redrawn so rows follow the new order; recyclerView is assumed to be set by
        // onCreate.
        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under PLAYLIST_MODE in getPrefs, where getShuffleMode reads it back.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // The stored preference wins, with SEQUENTIAL as default, so the fallbacks below run
            // only when the preferences object is null; a stored name that is not a constant makes
            // valueOf throw IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Updates the service, the playlist, the indicator and the stored preference, in that order.
     * The menu paths pass null for toastText, so they show no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // Same pattern as getShuffleMode: the REPEAT_MODE preference with OFF as default; the
            // playlist and service are consulted only if the preferences are null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing; otherwise the single cached toast gets the new text
        // and is shown again.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void startRefreshAnimation() {
        // With the menu item present, its action view is expanded and nothing is left pending;
        // without it, startProgress records the request so onCreateOptionsMenu can replay it.
        boolean b = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            b = false;
        }
        this.startProgress = b;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            // startProgress is cleared in any case, so a stop that comes before the menu exists
            // cancels a pending start.
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgress = false;
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SEQUENTIAL and unknown modes reset the shuffle icon with the inactive tint; SHUFFLE
            // changes only the tint to active and keeps the current drawable.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS uses the plain repeat icon; both
            // are tinted active, while OFF and unknown modes get the plain icon with the inactive
            // tint.
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private boolean isServiceOnThisPlaylist() {
        // Most transport controls and the service receiver check this, so playback of another
        // playlist does not drive this screen's seek bar, buttons or title.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 no runtime grant exists for writing system settings, so true is
        // returned; from 6.0 the user's grant is checked with Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Parks the request like setSoundWithPermission, because the settings screen returns
        // through onActivityResult with request code 50, which resumes from these fields.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings screen for this package;
                        // onActivityResult checks the grant when it returns.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.prirolio.kpop.kpopringtonesoffline"));
                        Audio260625.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
        // phone, which hides the ringtone entry and blocks ringtone type 1.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only hand it the current playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio260625));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the scroll position saved by savePosition, 0 when none was saved.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending auto-play runs only with both a playlist and a connected service; otherwise
        // onServiceConnected handles it later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays only when the service is idle or paused on some other playlist. Example:
                // autoPlayTrack 3 while the service is paused on this same playlist starts
                // nothing, yet the request is still consumed below.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing is pending, so the method ends here; autoPlayFirst is already false.
                if (!this.autoPlayFirst) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Play and pause share one slot: one is VISIBLE and the other GONE. Pause shows only when
     * playing is true and the service is on this playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isServiceOnThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * tintColor is a toolbar swatch colour, or -1 for none, in which case the toolbar theme's
     * primary colour is used. If the theme attribute is missing too, activeColor keeps its
     * previous value. inactiveColor is the theme's secondary colour and falls back to activeColor.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            final int themeRes = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeRes));
                this.activeColor = tintColor;
            }
        } else {
            this.activeColor = tintColor;
        }
        // Starting inactiveColor from activeColor gives the fallback used when no toolbar theme is
        // found.
        this.inactiveColor = this.activeColor;
        final int themeRes = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeRes), this.activeColor);
        }
        // Transport icons and time texts take the active colour; the shuffle and repeat indicators
        // start inactive, and updateShuffleIndicator and updateRepeatIndicator later set the tint
        // for each mode.
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    private void setTotalTime(final String text) {
        // The views here are cached after the first lookup; a missing view makes the call a no-op.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is recorded before the view check, so the text survives in
        // onSaveInstanceState even if the view does not exist yet.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void resetProgress() {
        // Puts the bar and time text back to zero; refreshPlaybackUi and the Stopped broadcast use
        // this state.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void stopBlinking() {
        // After stopping, the time text is made visible, because the blinker may have stopped
        // during its hidden phase.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again each time because onStop clears the cached reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With the service on this playlist, the bar follows the service; otherwise every
            // control shows the idle state below.
            if (this.audioService != null && this.isServiceOnThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced by the service's text only when no title is set yet:
                    // the view is not cached (playTrack and onStop clear it), no text was set, or
                    // the text is the no_track placeholder.
                    if (this.titleView == null || this.statusText == null || this.statusText
                            .equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTime(timeText);
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00.
                    this.setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second progress loop, which stops itself when playback
                        // is no longer playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // fromUser filters out the bar's own programmatic updates, so only drags seek;
                // seeking also requires the service to be on this playlist, while the time text
                // follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServiceOnThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Places a banner in contentAdLayout once the superclass's delayed ad step has run.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    private void expandPlaylist() {
        // Rebuilds the full playlist from the resource arrays through the playlist manager; the
        // result comes back as a PLAYLIST_EXPANDED broadcast, and the refresh animation runs until
        // then.
        final Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio260625_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio260625/playlist_741929_702704_260625";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Current stored modes are copied in, so an expanded playlist keeps the user's shuffle and
        // repeat choice.
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        // The id is the activity class name, the same id used for the resource-built playlist in
        // onCreate.
        playlistExpander.id = this.getClass().getName();
        final Playlist expanded = playlistExpander.build();
        // The seed playlist is handed to the manager statically before the intent is sent, so it
        // is in place when the service handles the intent.
        Audio260625_PlaylistManager.setCurrentPlaylist(expanded);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260625_track_files);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260625_track_titles);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260625_track_descriptions);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260625_track_types);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", "Audio260625_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded result to the same JSON file
        // that loadPlaylistService reads.
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity file used by savePosition and refreshList.
        return this.getSharedPreferences("com.prirolio.kpop.kpopringtonesoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * trackIndex is a playlist index and ringtoneType 1, 2 or 4. The checks run in order: external
     * storage mounted, playlist present, valid index, item not live, and a phone radio for type 1.
     * Each failure shows a long toast and stops. On success SetRingtoneService does the work.
     */
    private void startSetRingtone(final int trackIndex, final int ringtoneType) {
        // mounted is the value of Environment.MEDIA_MOUNTED; without it the toast names the
        // requested sound type, which is why getTypeName runs even on failure.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An index outside the playlist is treated like a missing item and reported with
                // error_could_not_get_selected_item.
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, playlist folder and type travel as extras; RINGTONE_SET and ERROR
                    // broadcasts for this service are listened for by SetRingtoneReceiver from
                    // onStart.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Obtained before onStart so the receivers can be registered there.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio260625_activity_title);
        // The controls are inflated from a ViewStub; if inflation gives nothing, the stub is
        // hidden so it takes no space.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are wired after inflation, because before it the ids are not in the view tree;
        // any missing button is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list size does not depend on row contents, so RecyclerView can skip relayout of the
        // whole list on item changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores state written by onSaveInstanceState; the keys must match that method exactly.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was in flight, which forces the
            // playlist reload below to ignore the saved file's age.
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved title is shown at once, so the header is not blank until the service
            // connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Read from the intent on every creation; it is consumed by onServiceConnected or
            // refreshList.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // If the manager is idle, a new load or build starts here; if it is already loading or
        // expanding, for example after a rotation, no second request is sent and its broadcast
        // will deliver the playlist.
        if (!Audio260625_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio260625_track_types, R.array.Audio260625_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Reload immediately when restoring track info, otherwise accept a day-old playlist
                this.loadPlaylistService(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no service round trip.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio260625/playlist_741929_702704_260625";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio260625_track_files, R.array.Audio260625_track_titles, R.array.Audio260625_track_descriptions, R.array.Audio260625_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // After recreation, playlistExpandable and needRefresh were already restored from the
            // bundle, so they are recomputed only on a fresh start.
            if (bundle == null) {
                this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio260625_track_types, R.array.Audio260625_track_files));
            }
            // An expansion still running keeps the refresh animation going; startRefreshAnimation
            // defers it until the menu exists.
            if (Audio260625_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) this.getSystemService("window");
        final Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            // Recorded once per creation; a rotation recreates the activity and records it again.
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists go through the manager, so others need no work on return.
        if (this.playlistExpandable) {
            AdManager.refresh();
            // The manager's stored status decides the follow-up: EXPANDED triggers a fresh
            // expansion, SAVED reloads the file if it is at most a day old, and any other status
            // does nothing.
            final PlaylistStatus status = Audio260625_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current index are written on every pause, so
        // refreshList can restore the scroll after any return.
        this.savePosition();
        this.restartingForConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is recreated for a configuration change, so the flag set
        // here marks that case until the next onPause.
        this.restartingForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stored only while a fetch is in flight; onCreate uses its presence to tell that case
        // apart.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while dialog 2 is shown;
        // otherwise no scroll value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is refreshed each time the screen becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService while a bind is pending, and onStop resets
        // both flags.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the rest of the setup
            // happens in playerConnection once it connects.
            final Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null; onStop clears them, so each start registers fresh
        // ones and no receiver is registered twice.
        if (this.audioReceiver == null) {
            // Playback events: state, now-playing text, position, track change and error; the
            // receiver ignores them unless the service is on this playlist.
            final IntentFilter audioFilter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // Playlist manager results; the action prefix is specific to this screen's manager.
            final IntentFilter playlistFilter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Runs before the service connects, so the idle state shows first and onServiceConnected
        // then replaces it.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding, which would write the same file.
        if (this.playlistExpandable && !Audio260625_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A pending bind is unbound too, which cancels it before it connects.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again and, via the titleView
        // check in refreshPlaybackUi, resets the title.
        this.titleView = null;
        this.seekBar = null;
        // Also clears startProgress, so a deferred animation is not replayed after the screen
        // returns.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its callback cannot open dialogs on a destroyed activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The current index moves even when nothing is started. Playback starts only if the adapter
     * has an item at trackIndex and the service is connected. The service gets this playlist
     * with resume cleared, and TRACK_INDEX names the track.
     */
    private void playTrack(final int trackIndex) {
        // The current index moves first, so the list highlight follows the tap even if playback
        // cannot start.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The adapter check rejects an index that has no row, for example one past the end of the
        // list.
        if (((playlistAdapter != null) ? playlistAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoplay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing titleView makes refreshPlaybackUi take the new track's now-playing text.
            this.titleView = null;
            // If the service is not bound, the same intent is used to bind, and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    private void savePlaylist() {
        // The playlist is handed to the manager statically and then written to the shared JSON
        // file.
        final Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.action.SAVE", null, this, Audio260625_PlaylistManager.class);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", "Audio260625_playlist.json");
        Audio260625_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the given playlist to the audio service, carrying over the track it is currently on
    private void syncServicePlaylist(final Playlist target) {
        if (this.audioService != null && target != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist is not equal to the activity's, the target must still
                // be the same playlist, or the service is left untouched. Only then is the
                // service's track looked up in the target.
                if (!servicePlaylist.equalsPlaylist(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(target)) {
                        return;
                    }
                    // The service's current index is trusted only if the item there matches the
                    // item being played. Otherwise the played item is searched in the target,
                    // first as an item and then by uri. Example: the played item sits at index 4
                    // in the old order but at index 2 in the target, so the target's current index
                    // becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = target.indexOf(currentItem);
                            if (index == -1) {
                                index = target.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that finds nothing (-1) leaves the target's current index as it
                    // was.
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so the target's saved state matches playback.
                target.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(target);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When showShareAction is set, share is pinned to the action bar with its icon; otherwise
        // the item is removed.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefresh is set, and a start deferred by
        // startRefreshAnimation is replayed once the item exists.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        SubMenu subMenu = null;
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Radio items are checked from the stored modes on each opening, so the menu
                // matches changes made with the indicator buttons.
                final MenuItem checkedShuffleItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF and unknown modes check repeat_mode_off.
                int checkedRepeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedRepeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedRepeatId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = subMenu.findItem(checkedRepeatId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        switch (itemId) {
            case R.id.goto_current_track: {
                // This entry only shows a toast and starts no navigation.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Scroll position is saved before the playlist is expanded again, so refreshList
                // can restore it when the result arrives.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Each repeat entry needs a playlist; without one, handled stays false and the
            // superclass is offered the item.
            case R.id.repeat_mode_all: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text prefers the service's current track, from any playlist, adding its
                // URL when shareable; otherwise it describes this playlist's current item, and as
                // a last resort it names the app.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // handled stays false, so the superclass is also offered the item after the mode
                // is set.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // The superclass is consulted only for items not handled here.
        if (!handled && super.onOptionsItemSelected(menuItem)) {
            handled = true;
        }
        return handled;
    }

    private static String getEventName() {
        // Returns audio_event; the callers here do not use the result.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist and starts at its current index, or at 0
                // without a playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop go to the service as intents using the action strings it
                    // supplies.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, it moves the track; otherwise only the list's
                // current index moves and the list is redrawn, with no playback.
                if (this.isServiceOnThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isServiceOnThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between the two modes and shows a toast; the menu path
                // passes null and shows none.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The button cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast naming the
                // new mode.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as a row that no longer has a position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the grant is now present and a request is parked, it resumes through the
        // storage-permission step; otherwise the parked request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        // Menu group ids encode the action and the item id carries the row position: 6 track info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in startSetRingtone.
            if (this.showRingtone && this.hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotification) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarm) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no row position and goes to the superclass.
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean updated = false;
                outer:
                switch (groupId) {
                    // Groups 1 to 3 check the write-settings grant first, then storage permission,
                    // with the group id doubling as the request code.
                    case 1: {
                        if (this.showRingtone) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(1, itemId);
                            } else {
                                this.requestWriteSettingsPermission(1, itemId);
                            }
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.showNotification) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(2, itemId);
                            } else {
                                this.requestWriteSettingsPermission(2, itemId);
                            }
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.showAlarm) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(3, itemId);
                            } else {
                                this.requestWriteSettingsPermission(3, itemId);
                            }
                            return true;
                        }
                        break;
                    }
                    // Share builds the same text as the options-menu share for the chosen row; any
                    // error toast still ends with true returned below.
                    case 4: {
                        if (this.showShare) {
                            if (this.playlist != null) {
                                final AudioItem shareItem = this.playlist.getItem(itemId);
                                if (shareItem != null) {
                                    String shareText = this.describeItem(shareItem);
                                    if (shareText.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Group 11 downloads a track and then plays it. The play intent
                            // carries the track index, playlist id, manager prefix, title and a
                            // pending LOAD intent, and it is wrapped in a PendingIntent for the
                            // cache service to fire after the download.
                            case 11: {
                                if (this.playlist != null) {
                                    final AudioItem downloadItem = this.playlist.getItem(itemId);
                                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                        final int requestId = IdGenerator.nextId();
                                        final Playlist playlist = this.playlist;
                                        final String title = downloadItem.title;
                                        final Intent playIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio260625_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Audio260625_PlaylistManager.newLoadIntent(this, "Audio260625_playlist.json");
                                        playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                        final PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                                        if (service != null) {
                                            // A bound cache service takes the request directly;
                                            // otherwise a DOWNLOAD intent starts AudioCacheService
                                            // with autoplay on.
                                            if (this.cacheService != null) {
                                                this.cacheService.startDownload(downloadItem.uri, false, true, service);
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", downloadItem.uri);
                                            downloadIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent means the play request could not be
                                        // built, so a toast reports it.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Breaking out of the outer switch leaves the group checks, and
                                // the method returns true at its end.
                                break outer;
                            }
                            // Group 12 queues a download without autoplay, through the bound cache
                            // service when present, otherwise through a DOWNLOAD intent.
                            case 12: {
                                if (this.playlist != null) {
                                    final AudioItem queueItem = this.playlist.getItem(itemId);
                                    if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(queueItem.uri);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", queueItem.uri);
                                        downloadIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            case 13: {
                                // Group 13 cancels a download and needs a bound cache service.
                                if (this.playlist != null && this.cacheService != null) {
                                    final AudioItem cancelItem = this.playlist.getItem(itemId);
                                    if (cancelItem != null) {
                                        this.cacheService.cancelDownload(cancelItem.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Groups 14 and 15 both play the track; the plain break lands on the
                            // shared return true after the inner switch.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            case 16: {
                                // Pause and stop (groups 16 and 17) act only when the row is the
                                // current item of the playlist the service is playing.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoplay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoplay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            }
                            case 18: {
                                // Group 18 restarts from 0: for the current item of the service's
                                // playlist it seeks the player and resets the cached progress, for
                                // any other row it resets only the cached progress; the list is
                                // then redrawn.
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoplay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        updated = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        updated = true;
                                    }
                                    if (updated) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            }
                            // Group 19 deletes the cached copy, through the bound cache service
                            // when present, otherwise through a DELETE intent.
                            case 19: {
                                if (this.playlist != null) {
                                    final AudioItem deleteItem = this.playlist.getItem(itemId);
                                    if (deleteItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCache(deleteItem.uri);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", deleteItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Track info: the item is parked and progress dialog 3 is shown; onPrepareDialog
                // then starts the fetch for it.
                final AudioItem infoItem = this.playlist.getItem(itemId);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    this.pendingItem = infoItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults means the request was interrupted, and then nothing is
                // set. Code 3 maps to ringtone type 4, in step with setSoundWithPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The parked request is cleared after every result, including codes passed to the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 3 starts the info fetch for pendingItem; dialog 2 fills the track-info view from
        // the stored fields.
        if (id != 2) {
            if (id == 3) {
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    // Live streams fetch remote metadata, unless the uri equals lastBadHtml; then
                    // the info dialog opens at once with the empty result and shows only the title
                    // and description.
                    if (pendingItem.type.isLiveStream()) {
                        if (this.isDifferentHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            final RemoteMetadataTask downloader = new RemoteMetadataTask(new Audio260625DownloadCallback(this, pendingItem));
                            this.infoTask = downloader;
                            downloader.execute(pendingItem.uri);
                        } else {
                            this.showTrackInfo(pendingItem, DownloadResult.empty());
                        }
                    } else {
                        // Files get a local info task: assets are opened through the asset
                        // manager, other items by their uri.
                        this.pendingItem = pendingItem;
                        final TrackInfoCallback trackInfoListener = new Audio260625TrackInfoCallback(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                            this.infoTask = assetTask;
                            try {
                                String path = pendingItem.uri;
                                // A non-empty playlist folder is prefixed to the asset path.
                                // Example: folder music and uri a.mp3 give music/a.mp3.
                                if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                    path = this.playlist.folder + "/" + path;
                                }
                                assetTask.execute(this.getAssets().openFd(path));
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // runnable built for this item is posted instead of a task.
                                ex.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio260625TrackInfoRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            final FileTrackInfoTask fileTask = new FileTrackInfoTask(trackInfoListener);
                            this.infoTask = fileTask;
                            fileTask.execute(pendingItem.uri);
                        }
                    }
                } else if (this.handler != null) {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // dropped with a failure toast.
                    this.handler.post(new Audio260625ErrorRunnable(this));
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                // A missing or empty title shows the track_has_no_title text instead.
                if (this.trackTitle != null && this.trackTitle.length() > 0) {
                    text = this.trackTitle;
                } else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section (heading, divider line and text) is shown only for a non-empty value
            // and otherwise hidden entirely; artist, album, year, stream metadata and description
            // follow the same pattern.
            if (this.trackArtist != null && this.trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackArtist);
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackAlbum);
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackYear != null && this.trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackYear);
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackShoutcast);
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackDescription != null && this.trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout, when the text height is known;
                        // it is restored only when a description exists.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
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
                return;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState reach the dialog contents through it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both OK and cancel clear showingTrackInfo, so a later save does not
                        // reopen the dialog state.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Indeterminate progress shown while the info fetch runs; showTrackInfo removes it
                // when the result arrives.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one; this happens only while a fetch is
                        // running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    static {
        // Runs once when the class loads, before any instance exists.
        Audio260625.enabled = true;
        Audio260625.parentResolver = new AndromoActivity.ParentChecker();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if (!Audio260625.this.isServiceOnThisPlaylist()) {
                return;
            }
            if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.STATE");
                intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
                // Playing runs a full refresh, which restarts the progress loop; Preparing shows
                // the new title and pause button with time reset; Paused shows play and blinks the
                // time; Stopped zeroes progress and clears a real title.
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    case Playing: {
                        Audio260625.this.refreshPlaybackUi();
                        Audio260625.this.updatePlayPauseButtons(true);
                        Audio260625.this.stopBlinking();
                        break;
                    }
                    case Preparing: {
                        if (Audio260625.this.audioService != null) {
                            Audio260625.this.setTrackTitle(Audio260625.this.audioService.getNowPlayingText());
                        }
                        Audio260625.this.updatePlayPauseButtons(true);
                        Audio260625.this.stopBlinking();
                        if (Audio260625.this.seekBar != null) {
                            Audio260625.this.seekBar.setProgress(0);
                        }
                        Audio260625.this.setCurrentTime("0:00");
                        break;
                    }
                    case Paused: {
                        Audio260625.this.updatePlayPauseButtons(false);
                        if (Audio260625.this.blinker != null) {
                            Audio260625.this.blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        Audio260625.this.resetProgress();
                        Audio260625.this.updatePlayPauseButtons(false);
                        Audio260625.this.stopBlinking();
                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (Audio260625.this.statusText != null && !Audio260625.this.statusText
                                .equals(Audio260625.this.getString(R.string.no_track))) {
                            Audio260625.this.setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after any state change so row indicators follow playback.
                final RecyclerView.Adapter adapter = Audio260625.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio260625.this.seekBar != null) {
                    // A missing extra counts as position 0.
                    final int seekPosition = intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.extra.SEEK_POSITION", 0);
                    Audio260625.this.seekBar.setProgress(seekPosition);
                    Audio260625.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; a stopped service turns a real title
                // into a blank line instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = Audio260625.this.getString(R.string.no_track);
                } else if (Audio260625.this.audioService != null) {
                    final AudioService.PlayerState state = Audio260625.this.audioService.getState();
                    if (state == AudioService.PlayerState.Stopped && Audio260625.this.statusText != null) {
                        if (!Audio260625.this.statusText.equals(Audio260625.this.getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                Audio260625.this.setTrackTitle(trackTitle);
            } else if (!"com.prirolio.kpop.kpopringtonesoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.prirolio.kpop.kpopringtonesoffline.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra(
                        "com.prirolio.kpop.kpopringtonesoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio260625.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decides against the old playlist whether the service should get the new one:
                // with no service nothing is applied, and a service with no playlist or on the
                // same playlist gets it. Example: a service playing another screen's playlist
                // keeps it.
                boolean applyToService = true;
                if (Audio260625.this.audioService == null
                        || Audio260625.this.audioService.getPlaylist() != null
                        && !Audio260625.this.audioService.getPlaylist().isSamePlaylist(Audio260625.this.playlist)) {
                    applyToService = false;
                }
                // Stored modes are read before the playlist is swapped and override whatever modes
                // the loaded playlist carried.
                final Playlist.RepeatMode repeatMode = Audio260625.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio260625.this.getShuffleMode();
                final Playlist currentPlaylist = Audio260625_PlaylistManager
                        .getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio260625.this.playlist = currentPlaylist;
                    Audio260625.this.playlist.repeatMode = repeatMode;
                    Audio260625.this.playlist.shuffleMode = shuffleMode;
                    // Syncing before refreshList lets the list draw with the service's current
                    // track already set in the target.
                    Audio260625.this.syncServicePlaylist(Audio260625.this.playlist);
                    Audio260625.this.refreshList();
                    Audio260625.this.updateShuffleIndicator(Audio260625.this.getShuffleMode());
                    Audio260625.this.updateRepeatIndicator(Audio260625.this
                            .getRepeatMode());
                    // The loaded playlist is written back at once through the manager.
                    Audio260625.this.savePlaylist();
                    if (applyToService) {
                        Audio260625.this.audioService.setPlaylist(Audio260625.this.playlist);
                        Audio260625.this.audioService.startIndex = 0;
                    }
                    Audio260625.this.refreshPlaybackUi();
                    // A service already paused on this playlist gets the blinking time straight
                    // away.
                    if (Audio260625.this.audioService != null && Audio260625.this
                            .isServiceOnThisPlaylist() && Audio260625.this
                            .audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Audio260625.this.blinker != null) {
                            Audio260625.this.blinker.start();
                        }
                    }
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved playlist, a full expansion from resources follows.
                Audio260625.this.expandPlaylist();
            } else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED, without the save and UI refresh, and the
                // refresh animation stops even when no playlist arrived.
                boolean applyToService = true;
                if (Audio260625.this.audioService == null
                        || Audio260625.this.audioService.getPlaylist() != null
                        && !Audio260625.this.audioService.getPlaylist().isSamePlaylist(Audio260625.this.playlist)) {
                    applyToService = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio260625.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio260625.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio260625_PlaylistManager
                        .getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio260625.this.playlist = currentPlaylist2;
                    Audio260625.this.playlist.repeatMode = repeatMode2;
                    Audio260625.this.playlist.shuffleMode = shuffleMode2;
                    Audio260625.this.syncServicePlaylist(Audio260625.this.playlist);
                    Audio260625.this.refreshList();
                    Audio260625.this.updateShuffleIndicator(Audio260625.this.getShuffleMode());
                    Audio260625.this.updateRepeatIndicator(Audio260625.this
                            .getRepeatMode());
                    if (applyToService) {
                        Audio260625.this.audioService.setPlaylist(Audio260625.this.playlist);
                        Audio260625.this.audioService.startIndex = 0;
                    }
                }
                Audio260625.this.stopRefreshAnimation();
            } else if (!"com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) && "com.prirolio.kpop.kpopringtonesoffline.Audio260625.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String stringExtra = intent
                        .getStringExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // Only ERROR_EXPANDING needs an action: the refresh animation stops; save and
                    // load errors are ignored here.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio260625.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records for every playlist item with the files on disk and the service's
     * playback. It returns true when any record changed, and onPostExecute then redraws the list
     * on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio260625 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                changed = false;
                // Both connectivity answers are read once per run, so every item in the pass sees
                // the same values.
                final boolean wifiConnected = ConnectivityChecker.isWifiConnected();
                final boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist
                            .isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // The current item is meaningful only when the service plays this playlist;
                    // otherwise an empty item is used so no row counts as current.
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.size();
                    // Each pass checks isCancelled, so a cancel from onStop stops the loop before
                    // the next item.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isInCache(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A cached record keeps its flag only while Wi-Fi is
                                    // connected and its file exists. Otherwise it is marked as not
                                    // cached.
                                    if (!wifiConnected || this.activity.cacheService == null
                                            || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                            || !new File(this.activity.cacheService
                                            .getCachePath(cacheItem.fileName)).exists()) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (wifiConnected && this.activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.cacheService
                                                    .getCachePath(cacheItem.fileName)).exists()) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading only when downloads are allowed,
                                // and only for downloadable items that are not live streams.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status ==
                                        CacheItem.CacheStatus.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags and DOWNLOADED statuses are
                    // reconciled against Wi-Fi and the files.
                    final int count = this.activity.playlist.size();
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.isInCache(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (!cacheItem.downloaded) {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && this.activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(this.activity.cacheService
                                            .getCachePath(cacheItem.fileName)).exists()) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                } else {
                                    if (wifiConnected && this.activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.cacheService
                                                    .getCachePath(cacheItem.fileName)).exists()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // doInBackground returns a Boolean, so this cast holds; a cancelled run or an
            // unchanged pass does not redraw the list.
            final boolean booleanValue = (Boolean) o;
            if (!this.isCancelled() && booleanValue && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
