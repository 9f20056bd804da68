/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a bound AudioService by sending
 * it play, pause, stop, next and previous intents. The service reports back through local
 * broadcasts, and those update the seek bar, time labels, title and play/pause buttons. The
 * playlist is either built at once from resource arrays or loaded and expanded later by
 * Audio260619_PlaylistManager. Those results arrive through PlaylistManagerReceiver and reach the
 * service through syncServicePlaylist. A long press on a track can set it as a ringtone,
 * notification or alarm sound, which first needs the write-settings permission and then the
 * storage permission; it can also share the track, show a track info dialog filled by background
 * metadata tasks, or manage cache downloads. Shuffle and repeat modes are kept in a shared
 * preferences file and read back whenever a playlist is built, a menu is prepared or the service
 * connects.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.prirolio.kpop.kpopringtonesoffline.AudioService.PlayerState;
import com.prirolio.kpop.kpopringtonesoffline.Playlist.AdvanceReason;
import com.prirolio.kpop.kpopringtonesoffline.Playlist.RepeatMode;
import com.prirolio.kpop.kpopringtonesoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio260619 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
    /**
     * Name of the file the playlist manager saves this screen's playlist to and loads it from.
     * Every SAVE, LOAD and EXPAND intent sends it, and so does the reload intent attached to cache
     * downloads, so all of these must use the same name.
     */
    private static final String PLAYLIST_FILENAME  = "Audio260619_playlist.json";
    /**
     * Cache file name given to the cache service through setCurrentFile as soon as cacheConnection
     * connects.
     */
    private static final String TRACK_CACHE_FILENAME = "audio_cache.dat";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). It is sent as the maximum-age
     * extra when the saved playlist is loaded on a normal start or restart.
     */
    private static final long ONE_DAY = 86400000;
    /**
     * Group ids for the track context menu. onContextItemSelected switches on the group id and
     * reads the playlist position from the item id, so these values must stay distinct from one
     * another.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE = 11;
    private static final int CONTEXT_MENU_CACHE_REMOVE = 12;
    private static final int CONTEXT_MENU_CACHE_DELETE = 13;
    private static final int CONTEXT_MENU_PLAY_FROM_CACHE = 14;
    private static final int CONTEXT_MENU_STREAM_FROM_CACHE = 15;
    private static final int CONTEXT_MENU_PAUSE_DOWNLOAD = 16;
    private static final int CONTEXT_MENU_RESUME_DOWNLOAD = 17;
    private static final int CONTEXT_MENU_RESET_DOWNLOADS = 18;
    private static final int CONTEXT_MENU_REFRESH_CACHE = 19;
    /**
     * Storage-permission request codes, one per sound type. They are kept in pendingRequestCode
     * across dialogs and mapped back to RingtoneManager types in onRequestPermissionsResult and
     * checkPermissionAndSetSound.
     */
    protected static final int REQUEST_RINGTONE_PERMISSION = 1;
    protected static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    protected static final int REQUEST_ALARM_PERMISSION = 3;

    // Request code for the system screen that grants the write settings permission
    protected static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ad type key passed to parentChecker.isReachable when deciding whether the parent screen is
     * reachable.
     */
    protected static final String AD_TYPE = "material";
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Playlist shown in the list. It is null until it is built in onCreate or arrives from the
     * manager. It is replaced by the service's own instance when onServiceConnected finds both
     * describe the same playlist, so the two then share one current index and state.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheController pendingRequest;
    /**
     * Service reference taken from the binder in onServiceConnected and dropped in onDestroy.
     * While it is null, transport buttons and menu commands send nothing.
     */
    private AudioService audioService;
    /**
     * Bound cache service. When it is null, the cache actions start AudioCacheService with an
     * explicit intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Item whose track info is being fetched. It is saved across recreation under
     * "GettingTrackInfo", and a restored value makes onCreate load the playlist with a maximum age
     * of 0.
     */
    AudioItem pendingItem;
    /**
     * Background metadata fetch that is running, if any. onDestroy, resetTrackInfo and the
     * progress dialog's cancel listener cancel it, and showTrackInfo clears it once a result is
     * shown.
     */
    TrackInfoTask metadataTask;
    private View trackInfoView;
    /**
     * URI compared by hasNewBadHtml. A live stream whose URI equals this value skips the remote
     * fetch and is shown with an empty result. Declared volatile, so a write from any thread is
     * visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open. It is saved and restored, it decides whether the
     * scroll position is captured on save, and onPrepareDialog fills the dialog only when it is
     * set.
     */
    boolean showingTrackInfo;
    /**
     * Text of the track info dialog, kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can refill a recreated dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;

    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    int trackInfoScrollY;
    // Scroll Y position of scroll view in track info dialog

    private String statusText;
    /**
     * Cached title view. playTrack and onStop reset it to null so the next setTrackTitle looks it
     * up again. updatePlaybackUi also treats null as "no title shown yet".
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * -1 means not yet resolved; onCreate resolves it once through AppInfo. Share actions use it
     * for the app-name fallback text.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Starting tints, replaced by applyToolbarColor once the theme or toolbar swatch gives a
     * color. Indicators use activeColor when on and inactiveColor when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private SeekBar seekBar;
    private boolean serviceBound = false;
    // True if we are bound to the music player service

    private boolean bindRequested = false;
    // True if we have a pending request to bind with the music player service

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the playlist must come from the manager through load or expand rather than being
     * built straight from resource arrays. onRestart uses it to decide whether to reload or
     * re-expand, and onStop uses it to decide whether to save.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first of refreshPlaylistView or onServiceConnected that has both a playlist
     * and a service plays track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed, and reset to -1, by the first place that has both a playlist and a service. It
     * takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when a configuration change retains the instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Switches for the context menu entries and the toolbar share action. Each action is checked
     * again when selected, not only when the menu is built.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink; each blinker tick reads it and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Handler bound to the thread that constructs the activity. Results from metadata tasks are
     * posted through it so dialogs are changed on that thread.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Skipped until the time view has been looked up. Each tick shows the time when
            // blinkOn is true and hides it otherwise, then flips the flag, so consecutive ticks
            // alternate visible and invisible.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refresh action item. It is null before the menu exists or when the refresh entry was
     * removed. Expanding its action view shows refresh progress.
     */
    private MenuItem refreshItem;
    /**
     * When false, onCreateOptionsMenu removes the refresh entry. It is saved in the bundle so a
     * recreated menu keeps the same entry.
     */
    private boolean needRefreshAction;

    /**
     * Records a request to show refresh progress made before the menu item existed.
     * onCreateOptionsMenu replays the request when it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Track index kept while the permission dialogs, the system prompt or the settings screen are
     * up; -1 means no sound request is pending. Every finishing path resets it together with
     * pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;
    // Request code for which we have asked for permission

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            // Runs on the seek bar's message queue. It reschedules itself every 1000 ms only while
            // the service reports playing, so the updates stop by themselves on pause or stop. A
            // position of -1 sets progress to -1 and shows "0:00".
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String timeString = TimeFormatter.format(position);
                setCurrentTime(timeString);
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only when a fetch is in progress; onCreate treats a restored item as a fetch that
        // should carry on.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is visible. Otherwise nothing is stored
        // and onCreate restores the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            // If the track info dialog is showing, get its scroll position and save it
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let a recreated activity rebuild the same menu: whether the refresh entry
        // exists, whether its progress was running, and whether the playlist comes from the
        // manager.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The intent carries only the action and the filename; the playlist object itself goes to the
     * manager through the static setCurrentPlaylist before the service starts. The result comes
     * back as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.action.SAVE",
                null, this, Audio260619_PlaylistManager.class);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio260619_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file, passing maxAge unchanged. onCreate passes 0 while
     * track info is showing or being fetched and ONE_DAY otherwise. A PLAYLIST_LOADED broadcast
     * installs the result, and PLAYLIST_NOT_LOADED makes the receiver expand from resources
     * instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.action.LOAD",
                null, this, Audio260619_PlaylistManager.class);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        // The adapter is created on the first call. Later calls only swap in the current playlist,
        // which keeps the same adapter and its listeners.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio260619));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls back to the first fully visible row saved by savePlaybackState, or to row 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Autoplay acts only when both the playlist and the service exist; otherwise the request
        // stays for onServiceConnected. A track plays only when the service is stopped, or paused
        // on a different playlist, so a paused track of this playlist is not restarted. Example:
        // autoPlayTrack 3 with the service paused on this same playlist plays nothing, yet
        // autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !playingCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !playingCurrentPlaylist))
                    playTrack(0);
            } else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file shared by the shuffle key "PLAYLIST_MODE" and the repeat key
     * "REPEAT_MODE". It is separate from getPreferences, which holds the list position and player
     * state.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.prirolio.kpop.kpopringtonesoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With preferences available, returns the stored name or SEQUENTIAL when none is stored.
     * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name. The
     * playlist, service and default fallbacks run only when getPlayerPrefs returns null.
     */
    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        String shuffleModeString = null;
        ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = ShuffleMode.SEQUENTIAL;
            shuffleModeString = prefs.getString("PLAYLIST_MODE", shuffleMode.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getSavedShuffleMode, with OFF as the default when no REPEAT_MODE is stored.
     * An unknown stored name makes valueOf throw.
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        String repeatModeString = null;
        RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = RepeatMode.OFF;
            repeatModeString = prefs.getString("REPEAT_MODE", repeatMode.name());
            repeatMode = RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Saves the first completely visible row, or 0 when there is none (for example with an empty
     * list). When a playlist exists it also saves the player state name and the current index.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, a playlist exists and the service's playlist counts as
     * the same one under isSamePlaylist. Receiver updates, next and previous routing, seeking and
     * the play/pause buttons all depend on this test.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23, Settings.System.canWrite reports whether the user has granted the
     * write-settings permission. When it is false, the sound actions of the context menu first go
     * through requestWriteSettingsPermission.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;        // On versions prior to Marshmallow, always true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having telephony. The result hides the ringtone menu entry and blocks the
     * ringtone type in startSetRingtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        }
        return hasTelephony;
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise
     * startProgressWhenReady is set, so onCreateOptionsMenu starts the progress once the item is
     * found.
     */
    private void startRefreshProgress()
    {
        boolean needDelay = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needDelay = false;
        }
        startProgressWhenReady = needDelay;
    }

    /**
     * Also clears the pending flag, so a later menu creation does not start the progress again.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio260619_activity_title);

        boolean gettingTrackInfo = false;
        // The controls stub is inflated with the music_controls layout. NO_ID lets the inflated
        // root keep the id from its own layout instead of taking the stub's. The stub is hidden if
        // inflation gives nothing.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }
        // Play and pause are looked up once and cached, because updatePlayPauseButtons switches
        // their visibility on every state change.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton previous = (ImageButton)findViewById(R.id.prev);
        if (previous != null)
            previous.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // The layout must provide R.id.recycler; this method and several handlers use recyclerView
        // directly. A fixed size lets the list skip remeasuring itself when rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);
        // Restores the track info and menu state. A restored pendingItem marks a fetch that was in
        // flight, which makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, before the service has connected and sent
            // fresh text.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no explicit track should autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is loading or expanding, nothing is rebuilt here. The playlist
        // arrives through the receiver or the service connection.
        boolean isPlaylistLoading = Audio260619_PlaylistManager.isLoadingOrExpanding(this);
        // While the manager is idle, this screen decides how to get its playlist: from the manager
        // when the track arrays are expandable, otherwise straight from the resource arrays.
        if (!isPlaylistLoading) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio260619_track_types, R.array.Audio260619_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is 0 when the track info dialog is showing or a fetch is pending,
                // and ONE_DAY otherwise. Example: a fresh launch with neither passes 86,400,000
                // ms.
                loadPlaylist(showingTrackInfo ? 0 : (gettingTrackInfo ? 0 : ONE_DAY));
            } else {
                // Non-expandable tracks: builds the playlist synchronously from the four resource
                // arrays. It uses the automatic source, the saved modes and the class name as id,
                // then shows it and handles any autoplay at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_PATH;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio260619_track_files,
                        R.array.Audio260619_track_titles,
                        R.array.Audio260619_track_descriptions,
                        R.array.Audio260619_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, only a first creation recomputes expandability; a
            // recreated activity keeps the flags it restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio260619_track_types, R.array.Audio260619_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Progress is shown only while the manager is expanding, not while it is just loading.
            if (Audio260619_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // While this screen is in front, the volume keys change the media stream instead of the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 makes applyToolbarColor take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch and dropping the pending item stop a late result from opening a
        // dialog on a destroyed activity. The player connection itself is released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private int lastRotation = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share entry always sits on the toolbar with the share icon; with
        // sharing off it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh entry stays only when the manager supplies the playlist. A progress request
        // recorded earlier by startRefreshProgress is replayed now that refreshItem exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entry matching the saved shuffle mode is checked.
        // Any mode other than SEQUENTIAL checks "shuffle on".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getSavedShuffleMode();
                menuItem = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Repeat entry to check: OFF unless the saved mode is ONE_TRACK or ALL_TRACKS.
                RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        RepeatMode repeatMode = null;
        ShuffleMode shuffleMode = null;
        switch (itemId) {
            // Refresh saves the scroll position first, so the rebuilt list can return to the same
            // rows, and then asks the manager to expand again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stop is sent as an intent with the service's own stop action rather than as a direct
            // call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle entries do not set handled, so after the mode change the item also goes
            // to the base class and its result is returned.
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat entries apply only when a playlist exists; otherwise the item goes to the
            // base class unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Builds the share text. With a service track, it uses the "listening to" form of the
            // now-playing text unless that text is empty or the no-track string, then appends the
            // item's shareable URI after a space. Without one, it formats the playlist's current
            // item. If still empty, it names the app. Example: now-playing "Song" with a shareable
            // URI gives the "listening to Song" text followed by " " and the URI. A URI alone is
            // shared bare.
            case R.id.share: {
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (trackDescription.length() > 0)
                            trackDescription += " ";
                        trackDescription += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    trackDescription = formatNowPlaying(playlist.getCurrentItem());

                if (trackDescription.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameResId);
                    trackDescription = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        // Unhandled items are passed to the base class, which may handle home and other shared
        // entries.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the sound type and pendingTrackIndex, set by
        // checkPermissionAndSetSound, selects the track. Only the first grant result is checked,
        // since exactly one permission is requested.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including a denial or an unrelated code, so a stale request
        // cannot run later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. The permission is checked again because this screen
        // does not report the choice in resultCode. If it is granted, the pending request moves on
        // to the storage permission step; if not, it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on each pause keeps the list position and player state current even if the
        // process is later killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position){
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the "listening to" text for one item. Only the non-empty fields among artist, album
     * and year go in the parentheses, separated by commas. Example: title "Song", artist "A",
     * album "B", no year gives "Song (A, B)"; only a year "Y" gives "Song (Y)". A shareable URI is
     * appended after a space. Without a title, the URI alone is used.
     */
    private String formatNowPlaying(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                trackDescription = item.title;
                if (haveArtist || haveAlbum || haveYear) {
                    trackDescription = item.title + " (";
                    if (haveArtist) {
                        trackDescription += artist;
                        if (haveAlbum)
                            trackDescription += ", " + album;
                        if (haveYear)
                            trackDescription += ", " + year;
                    } else if (haveAlbum) {
                        trackDescription += album;
                        if (haveYear)
                            trackDescription += ", " + year;
                    } else {
                        if (haveYear)
                            trackDescription += year;
                    }
                    trackDescription += ")";
                }
                if (item.hasShareableUrl()) {
                    if (trackDescription.length() > 0)
                        trackDescription += " ";
                    trackDescription += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0)
                    trackDescription = item.uri;
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // With no playlist or an invalid position, no entries are added and the menu comes out
        // empty.
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;
        // Each entry uses its action as the group id and the playlist position as the item id, so
        // the selection handler gets both from the MenuItem. Track info is offered only when the
        // item exists.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs telephony, so devices reporting no phone type never see
        // it.
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationMenuEnabled)
            menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position stored by onCreateContextMenu. -1 marks an item
        // this menu did not create.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        Intent intent = null;
        // The group id chosen in onCreateContextMenu picks the action; position is the track it
        // applies to.
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Only the item is recorded here. Showing the progress dialog calls
                        // onPrepareDialog, which starts the actual fetch for pendingItem.
                        pendingItem = trackItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                // Each sound type goes through the same steps: the write-settings permission, then
                // the storage permission in checkPermissionAndSetSound, then startSetRingtone. The
                // menu switch is checked again here.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        checkPermissionAndSetSound(REQUEST_RINGTONE_PERMISSION, position);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        checkPermissionAndSetSound(REQUEST_NOTIFICATION_PERMISSION, position);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        checkPermissionAndSetSound(REQUEST_ALARM_PERMISSION, position);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
                }
                break;
            case CONTEXT_MENU_SHARE:
                // Shares one track's formatted text; the app-name text is used only if formatting
                // gives an empty string.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String nowPlaying = formatNowPlaying(trackItem);
                            if (nowPlaying.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameResId);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            if (shareIntent != null)
                                startActivity(shareIntent);
                        } else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
                break;

            // Removes the cached copy, directly through the bound cache service or with a DELETE
            // intent naming the track URI.
            case CONTEXT_MENU_REFRESH_CACHE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCache(trackItem.uri);
                        else {
                            intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Both cache play entries simply play the track through the player service.
            case CONTEXT_MENU_STREAM_FROM_CACHE:
            case CONTEXT_MENU_PLAY_FROM_CACHE:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PAUSE_DOWNLOAD:
                // Acts only when the service is on this playlist and this row is its current
                // track. Resetting startIndex and turning autoplay off stop the service from
                // moving on by itself before the pause action arrives.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                    // The start index is reset and autoplay is switched off, so the service
                    // does not restart the track by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_RESUME_DOWNLOAD:
                // Same guard as pausing; here the service's stop action is sent.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_RESET_DOWNLOADS:
                // For the current track of the service's playlist, playback seeks to 0 and the
                // cached progress is zeroed when the cache service is bound. For any other track,
                // only the cached progress is zeroed, and only when the cache service is bound.
                // The list is redrawn only when something changed.
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_REMOVE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Only downloadable, non-live tracks are sent; the fallback intent asks for a
                    // download without autoplay.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(trackItem.uri);
                        else {
                            intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_DELETE:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                            cacheService.cancelDownload(trackItem.uri);
                }
                break;

            case CONTEXT_MENU_CACHE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Downloads a downloadable, non-live track and attaches a play request to fire
                    // afterwards. The play intent names the track index, playlist id, manager
                    // prefix and title, and carries a PendingIntent that reloads this playlist
                    // from PLAYLIST_FILENAME. Fresh request codes from IdGenerator keep these
                    // PendingIntents separate, because PendingIntents that differ only in extras
                    // would otherwise match one another.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int notificationId = IdGenerator.nextId();
                        Playlist pl = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.audio.action.PLAY",
                                null,  Audio260619.this, AudioService.class);
                        playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
                        if (pl != null)
                            playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_ID", pl.id);
                        playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio260619_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TITLE", title);

                        Intent loadIntent = Audio260619_PlaylistManager.createLoadIntent(Audio260619.this,
                                PLAYLIST_FILENAME);
                        PendingIntent loadAction = PendingIntent.getService(Audio260619.this,
                                IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_LOAD_INTENT", loadAction);

                        PendingIntent playAction = PendingIntent.getService(Audio260619.this, notificationId,
                                playIntent, 0);
                        // If no PendingIntent can be made, no download starts and the user is told
                        // the audio service could not be started.
                        if (playAction != null) {
                            if (cacheService != null)
                                cacheService.startDownload(trackItem.uri, false, true, playAction);
                            else {
                                intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DOWNLOAD", null,
                                        Audio260619.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", true);
                                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY_INTENT", playAction);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(Audio260619.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Checks, in order: external storage mounted, playlist present, a valid index with an item,
     * not a live stream, and telephony when the type is a ringtone. Each failure ends in a toast.
     * On success the item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService.
     */
    private void startSetRingtone(int index, int ringtoneMode) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneMode == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneMode);
                            startService(intent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by the menu; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneMode) {
        int typeNameId = -1;
        switch (ringtoneMode) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneMode);
        }
        return getString(typeNameId);
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * whether the file exists at the service's cache path.
     */
    private boolean cacheFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is on this screen's playlist, so
            // another playlist's playback never changes this screen.
            if (!isPlayingPlaylist())
                return;
            if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.STATE");
                intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlayerState name.
                PlayerState playerState = PlayerState.valueOf(stateString);
                switch (playerState) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop sets it to null. The
                        // title is cleared unless it already shows the no-track text.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Paused:
                        // Paused shows play and starts blinking the current time; Playing and
                        // Preparing stop the blink.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }
                // After any state change the list is redrawn, so row indicators follow the player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTime(timeString);
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes the no-track string. Non-empty text is blanked
                // while the service is stopped, unless the title already shows no-track.
                String text = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                    }
                } else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
            } else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.ERROR_MESSAGE");
                // A service error replaces the title; a missing message leaves it unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // When the service's playlist differs in content from this screen's, it must still be
            // the same playlist as the new one; otherwise the method returns and the service keeps
            // what it plays.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.equalsPlaylist(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The old current index is kept if it still points at the service's current
                    // item. Otherwise that item is searched for in the new list, first as an item
                    // and then by URI. Example: an old index of -1 with the service's track at
                    // position 2 of the new list makes 2 the current index. An index not valid in
                    // the new list is not applied.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 ||
                            !AudioItem.isSame(oldPlaylist.getItem(oldIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldIndex = newPlaylist.indexOf(audioItem);
                            if (oldIndex == -1) {
                                String uri = audioItem.uri;
                                oldIndex = newPlaylist.indexOfUri(uri);
                            }
                        } else
                            oldIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(oldIndex))
                        newPlaylist.setCurrentIndex(oldIndex);
                }
                // The player state is copied over even when the contents match and no index was
                // moved.
                newPlaylist.playerState = audioService.getState();
            }
            // Every handover resets startIndex to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. The service gets the new list only if
                // it had none or was on the one this screen showed.
                boolean updatePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                // The loaded playlist is read from the manager's static slot, and the saved
                // shuffle and repeat modes override whatever was loaded with it.
                Playlist loadedPlaylist = Audio260619_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The reconciled playlist is written back, so the file holds the modes just
                    // applied.
                    savePlaylist();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // A service already paused on this playlist restarts the blink, since no new
                    // state broadcast will arrive.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == PlayerState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }

            } else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved, or the save was too old: the manager expands the playlist from
                // the resource arrays instead.
                expandPlaylist();
            } else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as after a load, except that nothing is saved here, because the
                // expand request asked the manager to save. Progress stops even if no playlist
                // came back.
                boolean updatePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio260619_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is mapped with valueOf, which throws on an unknown name. Only
                // an expansion error changes the screen, by stopping the refresh progress.
                String status = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * -1 takes the primary color of the toolbar theme as activeColor; if that theme does not
     * resolve, the previous activeColor stays. inactiveColor comes from the theme's inactive
     * color, or equals activeColor. Transport buttons, title and times use the active tint;
     * shuffle and repeat start with the inactive tint. The parameter hides the field of the same
     * name, which this method leaves unchanged.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int attr = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, attr));
                this.activeColor = toolbarColor;
            }
        } else
            activeColor = toolbarColor;
        inactiveColor = activeColor;
        int attr = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (attr != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, attr), activeColor);
        ImageView imagePlay = (ImageView)findViewById(R.id.play);
        if (imagePlay != null)
            imagePlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imagePause = (ImageView)findViewById(R.id.pause);
        if (imagePause != null)
            imagePause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        ImageView imagePrev = (ImageView)findViewById(R.id.prev);
        if (imagePrev != null)
            imagePrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageNext = (ImageView)findViewById(R.id.next);
        if (imageNext != null)
            imageNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageShuffle != null)
            imageShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView imageRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageRepeat != null)
            imageRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // -1 means no primary swatch color, so the controls background stays as it is. The
        // secondary color is passed on, and -1 there again falls back to the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(secondaryColor);
    }

    /**
     * Records the request first, because the permission result arrives later in a different
     * callback. If storage permission is missing, a rationale dialog or the system prompt follows,
     * and its answer comes back to onRequestPermissionsResult under the same request code. If it
     * is already granted, the sound is set at once and the pending state is cleared.
     */
    private void checkPermissionAndSetSound(int requestCode, int index) {
        boolean hasPermission = false;
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK opens the system prompt using the stored request code. Cancel,
                            // any other button, or dismissing the dialog clears the pending
                            // request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // User has ok'ed the request, show the system dialog for
                                    // requesting the file save permission

                                    ActivityCompat.requestPermissions(Audio260619.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:  // The Cancel button
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else
            hasPermission = true;
        if (hasPermission) {
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system screen for this app's
     * write-settings permission, and the answer comes back to onActivityResult as
     * REQUEST_WRITE_SETTINGS. Cancel or dismiss drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Ask the user whether (s)he is willing to grant the write settings permission

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // User has ok'ed the request, show the system screen for
                                // granting the write settings permission

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.prirolio.kpop.kpopringtonesoffline"));
                                Audio260619.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:  // The Cancel button
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * back key or a touch outside goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener useListener,
                DialogInterface.OnCancelListener cancelListener) {

        // Show a dialog requesting ability to save ringtone/notification sound/alarm sound files
        // to disk

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(message)
            .setPositiveButton(android.R.string.ok, useListener)
            .setNegativeButton(android.R.string.cancel, useListener)
            .setOnCancelListener(cancelListener);
        b.create().show();
    }

    /**
     * Sets the current index before anything else, so the list shows the selection even if
     * playback cannot start. A null item or a missing service returns without playing. Otherwise
     * the service gets this playlist, startIndex 0 and autoplay off, and then the play action with
     * the track index.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        if (item == null)
            return;
        if (audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoplay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the title view makes updatePlaybackUi replace the title with the new track's
        // text.
        trackTitleView = null;

        // When not bound, the same play intent is used to bind, and the screen updates in
        // onServiceConnected; when bound, it updates now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else
            updatePlaybackUi();
    }

    private void setTrackTitle(String text) {
        // The text is kept even when no view is found yet, because onSaveInstanceState stores it
        // and onCreate shows it again.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands the playlist to the service and starts its current index, or index 0 when
            // there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int positionInPlaylist = playlist != null ?
                        playlist.getCurrentIndex() : 0;
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX",
                        positionInPlaylist);
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, the step goes through the service. Otherwise
            // only the playlist's own cursor moves and the list is redrawn, with no playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
            // new state.
            ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {

            // The repeat indicator cycles through repeat off, repeat one, repeat all

            RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break; // Included for completeness
            }
        }
    }

    private void updatePlaybackUi() {
        String timeString = null;
        // Looked up again each time because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service is on this playlist. The duration
            // becomes the seek bar maximum, and the title is replaced only when none is shown or
            // it reads no-track. A position of -1 shows 0:00. The progress updater is scheduled
            // only while playing.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int totalDuration = audioService.getDuration();
                    seekBar.setMax(totalDuration);
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    totalDuration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (totalDuration != -1)
                        timeString = TimeFormatter.format(totalDuration);
                    else
                        timeString = "0:00";
                    setTotalTime(timeString);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only while this playlist is in the
                // service; changes made by code return early.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        String timeString;
                        if (!fromUser)
                            return;
                        if (audioService == null)
                            return;
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
                        timeString = TimeFormatter.format(progress);
                        setCurrentTime(timeString);
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist, the controls are reset to a disabled,
                // no-track state and the blink is stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the active tint. Without the view, nothing changes.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        int color = 0;
        if (imageView == null)
            return;
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * One Toast is reused, so quick changes replace its text instead of queueing several toasts.
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private Toast toast = null;

    /**
     * Applies the mode to the service, to the playlist and to the indicator, then stores it under
     * REPEAT_MODE. Menu selections pass no message, so they show no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = null;
        prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SHUFFLE changes only the tint to active and keeps the current drawable; any other mode
     * resets the shuffle icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color = 0;
        if (imageView == null)
            return;
        switch (shuffleMode) {
            case SHUFFLE:
                color = activeColor;
                break;
            case SEQUENTIAL:
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SHUFFLE shuffles the local playlist. The service's playlist is shuffled as well only when
     * there is no local playlist or its order differs from the local one. If the service holds the
     * same instance, it is therefore not shuffled twice. SEQUENTIAL only sets the mode and leaves
     * the order as it is.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // Stored under PLAYLIST_MODE, which getSavedShuffleMode reads when a playlist is built or
        // a menu is prepared.
        SharedPreferences prefs = null;
        prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Acts only once the time view is known. The time is forced visible because the blinker may
     * have stopped while it was hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Playing counts only when the service is on this playlist, and exactly one of play and pause
     * is visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the manager a playlist built with this screen's path, saved modes, automatic source
     * and class-name id, together with the ids of the four track arrays and the save filename. The
     * manager is asked to save after expanding, and the refresh progress is shown until
     * PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio260619_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio260619_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio260619_track_files);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio260619_track_titles);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio260619_track_descriptions);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio260619_track_types);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    // Brings the cache status of each playlist track in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; it must be set before execute because
         * doInBackground dereferences it.
         */
        Audio260619 owner;

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread. The list is redrawn only when the pass changed something
            // and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (isCancelled())
                return;
            if (changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean uiRefreshNeeded = false;
            Playlist pl = owner.playlist;
            if (pl != null && owner.cacheService != null) {
                // Both network checks are read once per pass; a cached file counts as present only
                // while Wi-Fi is connected and the file exists.
                boolean haveNetwork = ConnectivityChecker.isWifiConnected();
                boolean onlineCaching = ConnectivityChecker.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean isCurrent = pl.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is used, so no entry
                    // counts as the current track.
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = pl.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = pl.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // An entry marked downloaded stays so only with Wi-Fi and an
                                // existing file; otherwise the mark is cleared. An entry with
                                // DOWNLOADED status but no mark gets the mark when the file is
                                // present, or drops to NONE. Example: downloaded, Wi-Fi off gives
                                // setDownloaded(false) and a refresh.
                                if (cacheItem.downloaded) {
                                    if (!(haveNetwork && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        uiRefreshNeeded = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (haveNetwork && owner.cacheFileExists(cacheItem.fileName))
                                        owner.cacheService.setDownloaded(uri, true);
                                    else
                                        owner.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    uiRefreshNeeded = true;
                                }

                                // Uses the status read before the updates above. QUEUED entries
                                // start downloading when downloads are allowed, and PLAYING or
                                // STREAMING on any track other than the current one becomes
                                // STOPPED.
                                CacheItem.CacheStatus newStatus = cacheItem.status;
                                if (onlineCaching && newStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((newStatus == CacheItem.CacheStatus.PLAYING ||
                                        newStatus == CacheItem.CacheStatus.STREAMING) &&
                                        (!isCurrent || !isCurrentItem)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    uiRefreshNeeded = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service leaves the
                            // entry as it is.
                            if (isCurrent && isCurrentItem) {
                                CacheItem.CacheStatus status;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        status = CacheItem.CacheStatus.STREAMING;
                                    else
                                        status = CacheItem.CacheStatus.PLAYING;
                                } else if (owner.audioService.isPaused())
                                    status = CacheItem.CacheStatus.PAUSED;
                                else
                                    continue;
                                owner.cacheService.setStatus(uri, status);
                                uiRefreshNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the downloaded-file checks run; play states
                    // are left alone.
                    int count = pl.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = pl.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (owner.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (haveNetwork && owner.cacheFileExists(cacheItem.fileName))
                                    continue;
                                owner.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    continue;
                                if (haveNetwork && owner.cacheFileExists(cacheItem.fileName))
                                    owner.cacheService.setDownloaded(uri, true);
                                else
                                    owner.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                            uiRefreshNeeded = true;
                        }
                    }
                }
            }
            return uiRefreshNeeded;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder. The service is read through its
            // serviceRef.
            ServiceBinder b = (ServiceBinder)binder;
            // The service instance is read through the binder's serviceRef, so the binder must be
            // the service's ServiceBinder.
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist gets its blink now, since no state
            // broadcast will follow.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == PlayerState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist. One holding the same
                // playlist is adopted, so both sides share one instance and current index. One on
                // a different playlist is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                // Pending autoplay is played here without the stopped-or-paused check that
                // refreshPlaylistView makes.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Audio cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            cacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;
            // Sets the track cache file first, then asks the service to load this screen's own
            // cache file.
            cacheService.setCurrentFile(TRACK_CACHE_FILENAME);
            String podcastCacheFilename = "Audio260619_cache.dat";
            cacheService.requestLoad(podcastCacheFilename);
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingRequest = null;
        }
    };
    private boolean cacheBound;

    /**
     * Path given to the playlist builder in onCreate and expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Audio260619/playlist_741929_702704_260619";

    // Fills the track info fields from the item and, for streams, its server status
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast = "";
        // A null result, or one that is the same reference as DownloadResult.empty(), leaves only
        // the item title and an empty server section. A stream title is added after two line
        // separators, e.g. "Radio" and "Now" give "Radio", a blank line, "Now". A serverStatus of
        // 0 is shown as offline.
        if (result != null && result != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
            else
                trackInfoTitle = item.title;
            shoutcast += getString(result.serverStatus != 0 ?
                        R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
            shoutcast += getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + newline;
            shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
            shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
            shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
        } else
            trackInfoTitle = item.title;
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections for
        // this dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, so cancel and save no longer see a fetch. The
     * dialog work is posted to the handler, so it runs on the main thread: the progress dialog is
     * removed, the fields are filled, the view scrolls to the top, and the info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {

        // Update the dialog box from the message loop

        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    // Clears the fetch, as the progress dialog's cancel and onDestroy do
    void resetTrackInfo() {
        if (metadataTask != null)
            metadataTask.cancel(true);
        metadataTask = null;
        pendingItem = null;
    }

    // A fresh result opens scrolled to the top, as in showTrackInfo
    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the dialog, so nothing is left to prepare here
    void prepareTrackInfoDialog() {
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false, so no remote
     * fetch is started for it.
     */
    private boolean hasNewBadHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-supplied playlists are refreshed on restart: EXPANDED re-expands and SAVED
        // reloads with a one-day maximum age. Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio260619_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
                loadPlaylist(ONE_DAY);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending; the bind
        // uses a START intent with player type 0.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.audio.action.START", null,
                        Audio260619.this, AudioService.class);
                startIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only if it is not already registered, and on the local
        // broadcast manager, so only broadcasts from this process reach it. onStop unregisters
        // them all and sets them to null.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260619.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
        // Before the service connects, this shows the disabled, no-track state.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable && !Audio260619_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but has not connected yet. Both flags
        // are reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so they are looked up again after restart, and the refresh
        // progress is collapsed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260619_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this screen's ad type.
        return parentChecker.isReachable(this, AD_TYPE);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            // The inflated view is kept in trackInfoView for onPrepareDialog and for saving the
            // scroll position. OK or cancel marks the dialog as closed.
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return b.create();
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops a running fetch, drops the pending item and removes the managed
                // dialog, so the next showDialog builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section is shown with its heading and divider only when its text is
                // non-empty, and hidden otherwise. An empty title shows the no-title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }
                    View line = null;
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }
                    View album = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (album != null)
                            album.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album != null)
                            album.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View year = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (year != null)
                            year.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year != null)
                            year.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View info = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (info != null)
                            info.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog has been
                            // laid out; only the description section restores the scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (info != null)
                            info.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO: {
                // Picks the fetch. A live stream with a new URI starts a remote metadata task,
                // while one equal to lastBadHtml is shown at once with an empty result. Asset
                // tracks are read from an asset descriptor, and other tracks from their URI as a
                // file.
                final AudioItem item = pendingItem;
                if (item != null) {
                    String uri = item.uri;
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(uri)) {
                            pendingItem = item;
                            RemoteMetadataTask task = new RemoteMetadataTask(
                                    new Audio260619DownloadCallback(this, item));
                            metadataTask = task;
                            task.execute(uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {

                        // Metadata is read in a background task while the progress dialog shows

                        pendingItem = item;
                        TrackInfoCallback listener = new Audio260619TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            metadataTask = task;
                            try {
                                String filename = item.uri;
                                // The asset name is prefixed with the playlist folder when there
                                // is one, e.g. folder "tracks" and URI "a.mp3" open
                                // "tracks/a.mp3".
                                String trackFolder = playlist != null ? playlist.folder : null;
                                if (trackFolder != null && !"".equals(trackFolder))
                                    filename = trackFolder + "/" + filename;
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the task state is cleared and
                                // Audio260619ShowInfoRunnable is posted for the item instead.
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio260619ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileTrackInfoTask task = new FileTrackInfoTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed, with a toast, through a
                    // posted runnable rather than from inside onPrepareDialog itself.
                    if (handler != null) {
                        handler.post(new Audio260619ErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }
}
