/*
 * Runs one playlist screen: a list of tracks with transport buttons, a seek bar, shuffle and
 * repeat indicators, and a per-track context menu, while playback itself happens in a bound
 * AudioService that is driven by start-service intents. The playlist is either built at once from
 * resource arrays, or loaded and expanded by Audio260622_PlaylistManager, which hands the result
 * over through its static current-playlist slot and announces it by local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the service and registers the receivers; onStop
 * saves, cancels work, unbinds and unregisters, so the two must stay paired. Setting a track as
 * ringtone, notification or alarm sound goes through a write-settings step and a
 * storage-permission step before SetRingtoneService is started. Shuffle and repeat modes are
 * stored in shared preferences and pushed to both the local playlist and the service's playlist.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import android.Manifest;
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
 * Listens to its own transport buttons through onClick, and to row taps and row context menus from
 * PlaylistAdapter through the two adapter callbacks.
 */
public class Audio260622 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {

    /**
     * The class names come from a string resource array, so the list of parents is set in
     * resources rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260622_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared static ParentChecker for the key "material", not by
     * anything stored in this instance.
     */
    @Override
    protected boolean isParentReachable() {
        return sAndromoHelper.isReachable(this, "material");
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist track with the
     * files on disk and with what the audio service is playing, then refreshes the list if any
     * record changed. Every read goes through the activity field, so it must be assigned before
     * execute; otherwise doInBackground fails on its first access.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning screen whose playlist, audioService and audioCacheService the task reads and
         * updates from the background thread.
         */
        Audio260622 activity;

        /**
         * Returns a Boolean that tells onPostExecute whether the list needs to be redrawn; nothing
         * is touched when the playlist or the cache service is missing, and false is returned.
         */
        @Override
        protected final Object doInBackground(Object[] aParam) {
            // Set by every step that changes a cache record, so that one redraw covers all tracks
            // changed in the pass.
            boolean dirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean connected = ConnectivityChecker.isWifiConnected();
                // Queued downloads are started only when this is true; every other step of the
                // pass runs regardless of it.
                boolean canDownload = ConnectivityChecker.isDownloadAllowed();
                // With a connected audio service the pass also mirrors playback state into the
                // cache records; the else branch below does only the on-disk reconciliation.
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.isPlayingPlaylist();
                    // When the service is playing some other playlist, the current item is the
                    // empty item, and isPlayingPlaylist stays false, so the playback-status step
                    // further down is skipped for every track.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop also checks isCancelled on each track, so a cancel from onStop ends
                    // the pass early instead of touching the remaining tracks.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameAs = item.isSameAs(currentItem);
                            // Only tracks the cache service reports as downloaded get their record
                            // checked; for other tracks only the playback-status step below can
                            // run.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // The record claims a finished download: when the file cannot be
                                // confirmed on disk, the flag is cleared so the row stops showing
                                // the track as cached.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (connected && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        exists = true;
                                    }
                                    // A record whose file is confirmed stays as it is and does not
                                    // mark the pass dirty.
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean exists = false;
                                    if (connected && activity.audioCacheService != null
                                         && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        exists = true;
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }

                                // The status is read from the cacheItem fetched at the start of
                                // this track, before the updates above were made through the
                                // service.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // A queued track starts its download only when downloading is
                                // allowed, the item can be downloaded, and it is not a live
                                // stream; other queued tracks stay queued for a later pass.
                                if (canDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!isPlayingPlaylist || !isSameAs) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // This step sits outside the downloaded check, so the current track's
                            // status follows the service whether or not it is cached: STREAMING or
                            // PLAYING while sounding, PAUSED while paused, and no change when
                            // stopped.
                            if (isPlayingPlaylist && isSameAs) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service is connected, so the pass does the same on-disk
                    // reconciliation as above and leaves playback statuses alone.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (connected && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        exists = true;
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean exists = false;
                                    if (connected && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        exists = true;
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result that onPostExecute casts back to
            // Boolean.
            return dirty;
        }

        /**
         * Runs on the UI thread; a cancelled task or a clean pass leaves the list untouched, and a
         * dirty pass redraws every row through notifyDataSetChanged.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Cancelling needs no cleanup, because onPostExecute is not called for a cancelled task
         * and no state was held apart from the records already written.
         */
        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Sync task in flight; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * One helper instance shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker sAndromoHelper = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text for a track as "title (artist, album, year)" followed by the shareable
     * uri, and wraps it in the listening_to format string. For example, title "Song", artist
     * "Ann", no album, album-less year "Y" gives "Song (Ann, Y)"; an item with no title falls back
     * to its uri alone, without metadata.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackTitle = "";
        // A null item leaves the text empty, and the format string is then applied to an empty
        // argument.
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean validArtist = false;
                if (artist != null && artist.length() > 0) {
                    validArtist = true;
                }
                boolean validAlbum = false;
                if (album != null && album.length() > 0) {
                    validAlbum = true;
                }
                boolean validYear = false;
                if (year != null && year.length() > 0) {
                    validYear = true;
                }
                if (validArtist || validAlbum || validYear) {
                    // Parts are joined with ", " in the fixed order artist, album, year, and only
                    // the parts present are written, so there are never empty slots such as "(,
                    // Y)".
                    String detailed = title + " (";
                    if (validArtist) {
                        detailed = detailed + artist;
                        if (validAlbum) {
                            detailed = detailed + ", " + album;
                        }
                        if (validYear) {
                            detailed = detailed + ", " + year;
                        }
                    }
                    else if (validAlbum) {
                        detailed = detailed + album;
                        if (validYear) {
                            detailed = detailed + ", " + year;
                        }
                    }
                    else if (validYear) {
                        detailed = detailed + year;
                    }
                    detailed += ")";
                    title = detailed;
                }
                // The title is never empty at this point, so a shareable uri is always preceded by
                // a single space.
                if (audioItem.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackTitle = title;
            }
            else {
                // No title: the uri stands in for the whole description, and a null or empty uri
                // leaves it empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        // Every path goes through listening_to, so the result always carries that string's fixed
        // text around trackTitle.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Background colour of the controls bar, taken from the toolbar swatch when one is delivered.
     */
    private int toolbarSwatchColor;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private static boolean firstRun = true;
    /**
     * Tint for the transport buttons and the time and title text, replaced by the theme's primary
     * colour or the swatch colour in applyToolbarColors.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
     * from primaryColor.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Field values shown in the track info dialog (id 2); they are saved and restored across
     * recreation, so a dialog open during rotation comes back with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, read from the live ScrollView on save and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu then replays updateRefreshAction.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true whenever the playlist can be expanded.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private String statusText;
    /**
     * True when the playlist comes from the playlist manager (load, expand, save) rather than
     * being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both playlist and service are ready; it is cleared on each
     * use and whenever an explicit AutoPlayTrack is honoured.
     */
    private boolean playFirstOnLoad;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set by serviceConnection when bound and nulled in onDestroy; every service call is guarded
     * by a null check for the time before binding finishes.
     */
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback, while serviceBindRequested marks a
     * bindService call whose callback may not have arrived; onStop unbinds when either is set, and
     * onStart skips binding again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Assigned only by cacheServiceConnection; when it is null, the download, delete and autoplay
     * actions fall back to intents for AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * These flags decide which context-menu entries are added and whether the matching actions
     * run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Resource id passed to AppInfo.getAppName for the share fallback text; -1 means not yet
     * resolved.
     */
    int themeIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController pendingSession;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Phase of the paused-time blink, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that built it;
     * showTrackInfo and the info lookup errors post through it to reach that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set-as action (1 ringtone, 2 notification, 3 alarm) and track position kept across the
     * write-settings screen and the permission prompt; -1 in both means nothing is pending, and
     * every ending path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation recorded at creation.
     */
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 when absent; consumed by
     * refreshPlaylistAdapter or by the service connection, whichever runs first with both playlist
     * and service.
     */
    private int autoPlayTrack = -1;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Wires the controls and list, restores dialog and refresh state from a saved bundle, then
     * obtains the playlist by one of three paths depending on whether the playlist manager is
     * already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio260622_activity_title);
        // The controls bar is inflated from a stub; when inflation gives nothing, the stub is
        // hidden so no empty space remains.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout.
            // onToolbarSwatchReady finds them by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons swaps their visibility on
        // every state change; the other buttons only need their listener.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout manager is kept in a field because savePlaylistState reads the first visible
        // row from it and refreshPlaylistAdapter scrolls it back.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameResId(this);
        }
        boolean showingInfo = false;
        // A saved pending track means an info lookup was running when the screen was destroyed, so
        // showingInfo turns true and the progress dialog's onPrepareDialog restarts the lookup for
        // it.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes straight back into the title view, so the title does not
            // flash the placeholder before the service binds.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read on every creation, including recreation, so a rotation can carry
            // the same AutoPlayTrack value again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        // Manager idle: an expandable playlist is loaded from its saved file, while a fixed one is
        // built synchronously from the resource arrays and shown at once. Manager busy: no second
        // request is sent; only the refresh flags are set, and the running job's broadcast will
        // deliver the playlist.
        if (!Audio260622_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio260622_track_types,
                    R.array.Audio260622_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age of the saved playlist: 0 when the info dialog was showing or a lookup
                // was pending, otherwise 86400000 ms, which is 24 hours.
                long expiryTime = showingTrackInfo || showingInfo
                        ? 0L : 86400000L;
                loadPlaylist(expiryTime);
            }
            else {
                // The path, modes and id given here are the same ones expandPlaylist uses, so
                // playlists built either way match when compared with isSamePlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio260622/playlist_741929_702704_260622";
                expander = expander.fromResources(this,
                        R.array.Audio260622_track_files,
                        R.array.Audio260622_track_titles,
                        R.array.Audio260622_track_descriptions,
                        R.array.Audio260622_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation the flag was already restored from the bundle, so it is recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio260622_track_types,
                        R.array.Audio260622_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh spinner, or defers it until the menu exists.
            boolean isExpanding = Audio260622_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                updateRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 stands for no swatch yet, so the colours come from the toolbar theme;
        // onToolbarSwatchReady repaints when a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The share item is forced into the action bar with the share icon, or removed when sharing
     * from the menu is off; the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item now exists, so a spinner requested earlier through
        // startProgressWhenReady is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * manuallyHandled selects between consuming the event and passing it to the superclass; the
     * shuffle options apply the mode and still pass the item on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean manuallyHandled = true;
        switch (id) {
            // The repeat options act only with a playlist loaded; without one, the item goes to
            // the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    manuallyHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    manuallyHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    manuallyHandled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                manuallyHandled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                manuallyHandled = false;
                break;
            }
            // Stop is sent as an intent to the service rather than as a direct call, so it goes
            // through the same path as the other transport commands.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // The scroll position and current track are saved before the playlist manager rebuilds
            // the playlist.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Share text comes first from the service's now-playing text when a track is loaded,
            // then from the playlist's current item, and finally falls back to the app name. For
            // example, a playing track titled "Song" with a shareable uri gives the listening_to
            // text for "Song", a space, and the uri.
            case R.id.share: {
                String trackTitle = "";
                // The no_track placeholder counts as no title, so it is never shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                }
                else {
                    // A current index of -1 means no track is selected, and the text stays empty
                    // for the fallback below.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackTitle = describeTrack(audioItem);
                    }
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                break;
            }
            // This menu item always answers with the no-current-track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                manuallyHandled = false;
                break;
            }
        }
        // Unhandled items, including both shuffle options, reach the superclass.
        return manuallyHandled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens, so the radio marks follow changes made from the on-screen indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL maps to the off entry; any other shuffle mode maps to the on entry.
                final MenuItem shuffleMenuItem = subMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the default, so a repeat mode outside the two listed cases marks the off
                // entry.
                int repeatModeResourceId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatModeResourceId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatModeResourceId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatMenuItem = subMenu.findItem(repeatModeResourceId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that target is a
     * valid index, that the track is not a live stream, and that the device has telephony when a
     * ringtone is asked for; then it starts SetRingtoneService with the item, the playlist folder
     * and the type. Each failed check shows its own long toast instead.
     */
    private void performSetAs(int target, int mediaType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(target)) {
                    audioItem = playlist.getItem(target);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        boolean telephonyAvailable = hasTelephony();
                        // Only the ringtone type needs telephony; for example, on a device without
                        // a phone radio, TYPE_NOTIFICATION proceeds while TYPE_RINGTONE shows the
                        // Wi-Fi message.
                        if (telephonyAvailable || (mediaType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_TYPE", mediaType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for the error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int mediaType) {
        int resId = 0;
        switch (mediaType) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + mediaType);
            }
        }
        return getString(resId);
    }

    /**
     * Before Android M the system-settings write permission is granted at install, so only M and
     * later need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step of set-as on devices that need it: the action and track are remembered, and OK
     * opens the system's write-settings screen for this package with request code 50, which
     * onActivityResult picks up. Cancel, back or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.prirolio.kpop.kpopringtonesoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of set-as: the storage permission. When it is granted the action runs at once
     * and the pending pair is cleared; otherwise the permission is requested with the action code
     * as request code, so onRequestPermissionsResult can tell ringtone, notification and alarm
     * apart.
     */
    private void setAsWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the explanation dialog is shown first, and the
            // request is sent from its OK button using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio260622.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No rationale needed, so the permission prompt is shown directly.
                ActivityCompat.requestPermissions(Audio260622.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The codes 1, 2 and 3 are the same numbers as the context-menu groups for ringtone,
            // notification and alarm; another code runs nothing and only clears the pending pair.
            switch (requestCode) {
                case 1: {
                    performSetAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    performSetAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    performSetAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Every menu entry added by onCreateContextMenu carries the track position as its item id and
     * the action as its group id; entries with item id -1 or an unknown group go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Groups 1 to 4 and 6 are the ones added in onCreateContextMenu. Every group reads
                // the track position from the item id.
                case 11: {
                    // Download-then-play: builds a pending PLAY intent for AudioService with the
                    // track index, playlist id, manager prefix and title, plus a pending intent
                    // that reloads the saved playlist file, and gives it to the cache service as
                    // the intent to run once the download ends.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            boolean queued = false;
                            if (!audioItem.type.isLiveStream()) {
                                // PendingIntents with equal intents and the same request code are
                                // matched by the system even if their extras differ, so each one
                                // gets a fresh id to keep its extras.
                                int requestID = IdGenerator.nextId();
                                final Playlist currentPlaylist = playlist;
                                String currentTitle = audioItem.title;
                                Intent aIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.audio.action.PLAY",
                                        null, this, AudioService.class);
                                aIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", itemId);
                                aIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    aIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                aIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio260622_PlaylistManager.getActionPrefix());
                                if (currentTitle != null && !currentTitle.isEmpty()) {
                                    aIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TITLE", currentTitle);
                                }
                                // The nested load intent lets the playing service reload this
                                // playlist from its saved file when it needs to.
                                Intent pmIntent = Audio260622_PlaylistManager.createLoadIntent(
                                        this, "Audio260622_playlist.json");
                                PendingIntent pmPendingIntent = PendingIntent.getService(
                                        this, IdGenerator.nextId(), pmIntent, 0);
                                aIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_LOAD_INTENT",
                                        pmPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestID, aIntent, 0);
                                // A bound cache service is called directly; otherwise the download
                                // is started as a service intent carrying the same autoplay
                                // pending intent.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri,
                                                false, true, pendingIntent);
                                    }
                                    else {
                                        Intent cacheIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    queued = true;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                            // Analytics values are only built when the download was queued.
                            if (queued) {
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                // Both groups start playback of the chosen track.
                case 14:
                case 15: {
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause happens only when the service holds this playlist and the chosen row is
                // its current track; on any other row the entry does nothing.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            // Both conditions are needed: the same index on another playlist would
                            // be another track.
                            boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId);
                            if (sameItem) {
                                audioService.startIndex = 0;
                                audioService.setAutoplay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                }
                // Stop has the same rule as pause: only the service's current track in this
                // playlist is affected.
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId);
                            if (sameItem) {
                                audioService.startIndex = 0;
                                audioService.setAutoplay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                }
                // Restart from the beginning: the current track is also seeked to 0 in the
                // service, while the saved cache progress is reset to 0 for any track when the
                // cache service is bound.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId);
                            boolean updated = false;
                            // updated stays false when the row is not current and the cache
                            // service is not bound, and then the list is not redrawn.
                            if (sameItem) {
                                audioService.startIndex = 0;
                                audioService.setAutoplay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                updated = true;
                            }
                            else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                    updated = true;
                                }
                            }
                            if (updated) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Plain download without autoplay; live streams and items that cannot be
                // downloaded are skipped without a message.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling works only with the cache service bound; there is no intent fallback
                // for it.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Only remembers the track and shows progress dialog 3; its onPrepareDialog starts
                // the actual lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 1 to 3 first make sure system settings can be written, then the storage
                // step runs; the request codes passed on equal the group ids.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                // The text is built by describeTrack as for the options-menu share, falling back
                // to the app name.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String audioDescription = describeTrack(audioItem);
                                if (audioDescription.length() == 0) {
                                    audioDescription = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, audioDescription);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // An unknown group still reports what the superclass returns, so menus added
                // elsewhere keep working.
                default: {
                    handled = super.onContextItemSelected(menuItem);
                }
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Request code 50 is the return from the write-settings screen; resultCode is not used,
     * because the permission is checked again instead. With the permission granted and an action
     * pending, the flow continues to the storage step; without it, the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent aData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, aData);
    }

    /**
     * Uri compared by isNewHtml before a live-stream metadata lookup; an equal uri skips the
     * remote request. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while info dialog 2 is meant to be shown; cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info lookup is running; saved so a recreated screen restarts the lookup.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task, cancelled from the progress dialog's cancel handler and from onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * True for a non-null uri that differs from lastBadHtml; null is never treated as new.
     */
    private boolean isNewHtml(String fromUrl) {
        return (fromUrl != null && !fromUrl.equals(lastBadHtml));
    }

    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;

    /**
     * Managed dialogs: id 2 shows the info fields, id 3 is the indeterminate progress shown during
     * a lookup; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The view is inflated once per dialog instance; onPrepareDialog fills it on each
            // showDialog(2).
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Cancel (back button) stops the running lookup and removes the dialog, so the next
            // showDialog(3) builds a fresh one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // With no task running, cancelling only dismisses the dialog and leaves
                // pendingTrack as it was.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Dialog 2 gets its views filled from the trackInfo fields; dialog 3 starts the lookup for
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Filling is skipped when the dialog should not be showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                // A missing or empty title shows the track_has_no_title text instead.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = null;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                // Each optional field (artist, album, year, the trackInfoShoutcast status,
                // description) shows its heading, divider and text only when its value is
                // non-empty, and hides all three with GONE otherwise, so empty sections take no
                // space.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; a
                        // scrollTo done before layout would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Preparing dialog 3 starts the info lookup for pendingTrack. With no pending
                // track, the dialog is removed on the next loop pass instead, with a toast.
                final AudioItem trackToGetInfoFor = pendingTrack;
                // Live streams use RemoteMetadataTask unless the uri equals lastBadHtml; in that
                // case the dialog opens at once with an empty result and shows only the title and
                // description.
                if (trackToGetInfoFor != null) {
                    if (trackToGetInfoFor.type.isLiveStream()) {
                        final boolean newHtml = isNewHtml(trackToGetInfoFor.uri);
                        if (newHtml) {
                            pendingTrack = trackToGetInfoFor;
                            final RemoteMetadataTask task = new RemoteMetadataTask(new Audio260622DownloadCallback(this, trackToGetInfoFor));
                            pendingTask = task;
                            task.execute(trackToGetInfoFor.uri);
                        }
                        else {
                            showTrackInfo(trackToGetInfoFor, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingTrack = trackToGetInfoFor;
                        Audio260622TrackInfoCallback trackInfoListener = new Audio260622TrackInfoCallback(this, trackToGetInfoFor);
                        // Bundled assets are read through a file descriptor that the task
                        // receives; a missing asset throws IOException, which clears the pending
                        // state and posts Audio260622TrackInfoRunnable.
                        if (trackToGetInfoFor.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoListener);
                            pendingTask = task;
                            try {
                                String fileName = trackToGetInfoFor.uri;
                                // A non-empty playlist folder is prefixed; for example, folder
                                // "tones" and uri "a.mp3" open the asset "tones/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    fileName = playlist.folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio260622TrackInfoRunnable(this, trackToGetInfoFor));
                                }
                            }
                        }
                        else {
                            // Other tracks go to FileTrackInfoTask with their uri.
                            FileTrackInfoTask task = new FileTrackInfoTask(trackInfoListener);
                            pendingTask = task;
                            task.execute(trackToGetInfoFor.uri);
                        }
                    }
                }
                else {
                    // No pending track, so Audio260622ErrorRunnable is posted instead of starting
                    // a lookup.
                    if (handler != null) {
                        handler.post(new Audio260622ErrorRunnable(this));
                    }
                }
                break;
            }
            default: {

                break;
            }
        }
    }

    /**
     * Called when a lookup ends: clears the pending state at once, then, on the handler's thread,
     * closes the progress dialog, fills the fields and opens dialog 2.
     */
    void showTrackInfo(AudioItem audioItem, DownloadResult info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String status;
                    // A null result or the object returned by DownloadResult.empty() takes the
                    // else branch, with the plain title and no status text.
                    if (info != null && info != DownloadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty stream title goes under the track title after a blank line;
                        // for example, "Radio" and "Song" give "Radio", an empty line, then
                        // "Song".
                        trackInfoTitle = info.getStreamTitle().length() > 0 ? audioItem.title + lineSep + lineSep + info.getStreamTitle() : audioItem.title;
                        // A non-zero serverStatus reads as online, and zero as offline; the
                        // listener counts and the bitrate follow on separate lines.
                        String metadataStatus = getString(info.serverStatus != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status = metadataStatus + lineSep +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        status = "";
                    }
                    // Live-stream results fill only title, status and description; artist, album
                    // and year are cleared so their sections hide.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The scroll offset was reset just above, so the description opens at the top.
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /** Ends the pending lookup, so it is neither saved nor restarted after recreation. */
    void resetTrackInfo() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        pendingTask = null;
        pendingTrack = null;
    }

    /** A new track's description opens at the top; onPrepareDialog(2) fills the views. */
    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /** Nothing to prepare: dialog 2 is built in onCreateDialog and filled in onPrepareDialog. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Cancels any running lookup so its callback cannot open a dialog on a destroyed screen, and
     * drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Picks primaryColor from the swatch or, for -1, from the toolbar theme, derives accentColor
     * from it, and tints the controls; the views are looked up by id each time rather than read
     * from the cached fields.
     */
    private void applyToolbarColors(int swatchColor) {
        // Only -1 means no swatch, so every other value, including 0, is used as a colour.
        if (swatchColor != -1) {
            primaryColor = swatchColor;
        }
        else {
            int themeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        }
        // accentColor stays equal to primaryColor when the toolbar theme attribute does not
        // resolve.
        accentColor = primaryColor;
        int themeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId), primaryColor);
        }
        // SRC_IN replaces the icon's colours with the tint and keeps its alpha, so each icon takes
        // the flat colour.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * A real swatch colours the controls bar background; applyToolbarColors then tints the
     * controls with swatchPrimaryColor, or with the theme colour when that is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchPrimaryColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(swatchPrimaryColor);
    }

    /**
     * The scroll position and current track are written on every pause, so returning to the screen
     * restores the list position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lowercases the fixed "Audio" label, which gives "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The keys mirror the restore in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the pending track makes the recreated screen restart the lookup, because onCreate
        // turns it into showingInfo.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read only while dialog 2 is showing; otherwise the key is
        // not written, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Blinking the current time marks the paused state; nothing happens before the blinker exists.
     */
    void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also leaves the time visible, whichever blink phase it stopped in.
     */
    void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass a null message to skip the toast.
     */
    private void showToast(String aMessage) {
        if (aMessage != null && aMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(aMessage);
                toast.show();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the group id as its action and the track position as its item id, which
     * onContextItemSelected decodes; nothing is added for an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // The info entry appears only when the item exists; the set-as and share entries
                // depend only on the feature flags.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the check in
            // performSetAs.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Seeds the manager's static slot with an empty playlist shell carrying path, modes and id,
     * then starts an EXPAND job with the resource array ids and the file to save to; the result
     * comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio260622_PlaylistManager.class);
        // The shell's path and id match the ones used in onCreate, so the expanded playlist
        // compares as the same playlist when the service holds the earlier one.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio260622/playlist_741929_702704_260622";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio260622_PlaylistManager.setCurrentPlaylist(expander.build());
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260622_track_files);
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260622_track_titles);
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260622_track_descriptions);
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260622_track_types);
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", "Audio260622_playlist.json");
        // Saving after expanding lets later starts load the file instead of expanding again.
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        // Shows the refresh spinner now, or defers it until the menu item exists.
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * position, then starts any pending autoplay once the service is also connected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The activity passes itself for the context, the click and the context-menu callbacks.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this, playlist, R.layout.audio_list_row_audio260622);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, separate from the getPref file that
        // holds the modes; the index saved by savePlaylistState is read from it.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // An AutoPlayTrack index only starts playback if the service is stopped or paused on
            // another playlist. The index is consumed either way.
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            }
            // Track 0 starts under the same rule as AutoPlayTrack: only when the service is
            // stopped, or paused on another playlist.
            if (playFirstOnLoad) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress sign; without the item yet, it sets
     * startProgressWhenReady so onCreateOptionsMenu can do it later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and clears the deferred request, so a later menu creation does not
     * restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Named preferences file shared by every screen that uses the same name, holding PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private SharedPreferences getPref() {
        return getSharedPreferences("com.prirolio.kpop.kpopringtonesoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPref();
        if (prefs != null) {
            String currentMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(currentMode);
        }
        // The fallbacks apply only when no mode was read: the playlist's mode, then the service's,
        // then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPref();
        if (prefs != null) {
            String currentMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(currentMode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Binds the audio service, registers the three local receivers and draws the controls; onStop
     * undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread on each start, so a change made on another screen applies when
        // returning.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested keeps a second start from binding again before the first bind's
        // callback arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null; onStop unregisters them and sets them back to
        // null, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the service connects this shows the no-track state; onServiceConnected redraws
        // with real data.
        refreshPlayerUi();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, using a synchronous commit.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and current track are stored only when a playlist
                        // exists; the list position is stored regardless.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * On return to the screen an expandable playlist is refreshed: an EXPANDED status expands
     * again, and a SAVED status reloads the file with a 24-hour (86400000 ms) max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio260622_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * True only when both exist and the service's playlist is the same playlist by isSamePlaylist;
     * the transport buttons and the service receiver rely on it.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    // Hands the new playlist to the service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no playlist in the service, the new one is handed over directly, without any index
        // mapping.
        if (audioService != null && newPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.prepare();
                // When the service's playlist already equals the current one, its index is kept
                // and only the player state is copied.
                if (!playlistFromService.equalsPlaylist(playlist)) {
                    // A service that is playing a different playlist is left alone, and the method
                    // returns without handing anything over.
                    if (!playlistFromService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item matches the item actually
                    // playing; otherwise the item is looked up in the new list, first as an item,
                    // then by uri. For example, if the playing track moved from index 2 to index 5
                    // after expansion, newPlaylist gets index 5.
                    int currentIndex = playlistFromService.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSame(playlistFromService.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state keeps the new playlist's row markers in line with the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Hands the playlist to the manager through its static slot, then asks it to write the file;
     * the slot must be set before the intent is handled.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.action.SAVE", null,
                this, Audio260622_PlaylistManager.class);
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", "Audio260622_playlist.json");
        Audio260622_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * Applies the mode to the service and the local playlist, repaints the indicator, stores it in
     * preferences, and shows the message if one is given; the menu passes null, so no toast
     * appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPref();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK end up tinted with primaryColor, while OFF uses accentColor;
     * ONE_TRACK also switches to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = primaryColor;
            switch (repeatMode) {
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case OFF:
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                }
            }
            // This final SRC_IN filter replaces any filter set in the switch above.
            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling the local playlist happens first, so the service's playlist can be compared to its
     * new order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when its order differs from the local
        // playlist; when both are the same object, it is not shuffled twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The list is redrawn because the shuffle changed the row order.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences prefs = getPref();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon with primaryColor; SEQUENTIAL and any other mode set the
     * shuffle icon with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = primaryColor;
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                case SEQUENTIAL:
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                }
            }
            shuffleIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Moves the local current index, then, when the adapter has an item at that position and the
     * service is connected, hands the playlist to the service and sends PLAY with the index; with
     * no service, only the selection moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so this needs the adapter set up by
        // refreshPlaylistAdapter.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null : adapter.getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes refreshPlayerUi read the now-playing text again
            // instead of keeping the old title.
            titleView = null;
            // A service that is not yet bound is bound with the same play intent;
            // onServiceConnected then redraws the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * When the service is playing this playlist, it enables the seek bar and shows title, position
     * and duration, and starts progress polling while playing; otherwise it disables and clears
     * every control to the no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingPlaylist = false;
            if (audioService != null && playlist != null) {
                playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            }
            if (playingPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view was dropped, no status exists, or
                    // the status is the no-track placeholder, so error messages set by the
                    // receiver stay visible.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int progress = audioService.getPosition();
                    String currentTimeText = "0:00";
                    // A position of -1 means unknown, so the bar sits at 0 and the time reads
                    // "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTimeText = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);

                    int duration = audioService.getDuration();
                    String totalTimeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTimeText);
                    // Polling starts only while sounding; progressUpdater then reschedules itself
                    // every 1000 ms until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {

                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else {
                // The list is redrawn too, so rows lose any playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while this playlist is sounding, play
     * otherwise.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Playback of another playlist counts as not playing here.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is found lazily, so calls made before layout or after onStop cleared fields still
     * work.
     */
    private void setCurrentTimeText(String newTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    private void setTotalTimeText(String newTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    /**
     * statusText is updated even when no view is found, because it is saved and compared with the
     * no-track placeholder elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager to load the saved file; the answer is a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter starts an expansion.
     */
    private void loadPlaylist(long expiry) {
        Intent pmIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.action.LOAD", null, this, Audio260622_PlaylistManager.class);
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", "Audio260622_playlist.json");
        // Maximum age in milliseconds for the saved file; callers pass 0 or 86400000.
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
        startService(pmIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds, unregisters the receivers, drops cached views and
     * stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The manager's busy check keeps a save from racing a running expansion that will save on
        // its own.
        if (playlistExpandable && !Audio260622_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but never connected, and both flags
        // reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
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
        // Dropping these stops progressUpdater's loop at its next tick and makes the next start
        // look the views up again.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Each tick shows or hides the current time according to blinkVisible, then flips it, so the
     * time flashes while paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for its position and reschedules itself 1000 ms later while it keeps
     * playing; it stops when the service or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // An unknown position (-1) shows "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Prev and next go to the service when it holds this playlist, otherwise they only move the
     * local selection; play hands the playlist over and plays its current index; the indicators
     * toggle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            final Context context = this;
            switch (id) {
                // With this playlist sounding, the service moves the track; otherwise only the
                // highlighted row changes, and nothing starts playing.
                case R.id.prev: {
                    if (isPlayingPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
                        break;
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                        else {
                            Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
                case R.id.next: {
                    if (isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                        break;
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                        else {
                            Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
                // The playlist is handed over on every play so the service plays what this screen
                // shows.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // Without a playlist the index falls back to 0.
                        int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
                        playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new mode.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, a press while
                // ONE_TRACK is active selects ALL_TRACKS and shows repeating_all_songs.
                case R.id.indicator_repeat: {
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Codes 1 to 3 are the set-as request codes; a grant runs the action for pendingTrackIndex,
     * while a denial or an empty result does nothing, and the pending pair is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSetAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSetAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSetAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts only while the service holds this playlist, so broadcasts about another playlist do
     * not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.STATE");
                intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send a
                // PlayerState constant name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows pause and clears the time, so the controls respond
                    // before sound starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing redraws everything, which also restarts progress polling.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused leaves the position as it is and starts the blink.
                    case Paused: {
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    }
                    // On Stopped a real title is blanked, while the no-track placeholder is kept.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {

                        break;
                    }
                }
                // Every state change redraws the list, so row markers follow the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows the no-track placeholder.
                String title = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    // A new text that arrives after a stop blanks the title rather than showing a
                    // track that no longer plays, unless the placeholder is already shown.
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions from the service move the bar and the time label while a seek bar is
                // present.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.extra.SEEK_POSITION", 0);
                    String currentTimeText = TimeFormatter.format(progress);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(currentTimeText);
                }
            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Takes playlists from the manager's static slot when a load or expansion ends, starts an
     * expansion when loading failed, and stops the spinner after an expansion or its error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is true when the service holds no playlist or the one that is being
                // replaced, and then the new playlist is given to the service below; with no
                // service it stays false.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        samePlaylist = false;
                    }
                    else {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist takes the stored shuffle and repeat modes, not the modes
                // saved with the file.
                Playlist loaded = Audio260622_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted playlist is saved again at once, through the same static slot.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // A paused service on this playlist restarts the blink, which the redraw above
                    // does not start.
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover rule as for a loaded playlist, but without saving or a full
                // redraw; the expansion saves on its own.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null
                            || (audioServicePlaylist != null && audioServicePlaylist.isSamePlaylist(playlist))) {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio260622_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260622.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only expansion errors stop the spinner; load and save errors are left as they
                // are.
                String statusStr = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the AudioService instance from the binder's serviceRef, then draws the controls and
     * syncs the playlist between screen and service before starting any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            // An empty service gets this playlist; a service already holding the same playlist
            // lends its instance, which replaces the local one, so both share one object and its
            // current index.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }
                else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // AutoPlayTrack here starts without the stopped-or-paused check used in
                // refreshPlaylistAdapter, and it takes precedence over playFirstOnLoad.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // The indicators are repainted from preferences once the service exists, because the
            // mode lookups can fall back to it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it sets the cache service's current file and
     * asks it to load the cache file named here.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio260622_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            pendingSession = null;
        }
    };
}
