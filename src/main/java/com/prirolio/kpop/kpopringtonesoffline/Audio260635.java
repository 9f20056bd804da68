/*
 * Runs a screen that lists one playlist of audio tracks and drives its playback, ringtone setting,
 * sharing and a track info dialog. The Playlist is either built at once from resource arrays or,
 * when expandable, comes from Audio260635_PlaylistManager. That manager is started with intents
 * and answers with local broadcasts, which PlaylistManagerReceiver turns into a new playlist field
 * and a refreshed list. Playback goes through AudioService: onStart binds it and registers the
 * receivers, the connection callback reconciles the service's playlist with this one, and onStop
 * unbinds and unregisters them again. The playlist, audioService, the pending request pair and the
 * trackInfo fields are shared by the click handlers, context menu, dialogs and receivers.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The class is its own row click, row context and view click listener. refreshList passes this to
 * the adapter and onCreate passes it to every control button, so taps land in onItemClick,
 * onCreateContextMenu and onClick.
 */
public class Audio260635 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener, View.OnClickListener {
    private static boolean initialized = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Starts at -1 and is filled in onCreate from AppInfo.getAppNameResId. It is passed to
     * AppInfo.getAppName to build the share text used when nothing better is available.
     */
    int themeIndex = -1;
    /**
     * Request code held while a permission dialog, the permission prompt or the write settings
     * screen is open: 1 ringtone, 2 notification, 3 alarm. The value -1 means nothing is pending,
     * and every way out of a request resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Row position the pending request applies to. It is read back in onRequestPermissionsResult
     * and onActivityResult, and always reset to -1 together with pendingRequestCode.
     */
    private int pendingRequestAction = -1;
    /**
     * True when Playlist.isExpandable holds for the track type and file arrays. In that case the
     * playlist is loaded, saved and expanded through the manager service in onCreate, onRestart
     * and onStop instead of being built from resources. It is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the service connection plays index 0 once and then clears it.
     * onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It stays null until onCreateOptionsMenu finds it, and it is set back to
     * null when needRefreshAction is false. updateRefreshAnimation and stopRefreshAnimation expand
     * and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before refreshMenuItem exists; onCreateOptionsMenu
     * starts the animation once the item is found. It is saved in the instance state so a
     * recreated screen keeps spinning.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for an
     * expandable playlist and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle. updatePlayerUi and AudioServiceReceiver compare it with
     * the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * The list this screen shows. It can be swapped for the service's or the manager's Playlist
     * object, so other code may hold the same instance.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheDownloadRequest;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast that showToast reuses, only swapping its text before showing it again.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, prev, next and both time texts. applyThemeColors overwrites this
     * starting value.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their off state. applyThemeColors derives it from
     * activeColor and the toolbar theme.
     */
    private int inactiveColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrack do not bind twice. onStop
     * unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * Service instance taken from the binder's serviceRef. It is null until the connection arrives
     * and again after onDestroy, so the controls test it before every use.
     */
    private AudioService audioService;
    /**
     * Cache service from cacheServiceConnection. While it is null, the context menu sends plain
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * This and the next two receivers are created and registered in onStart, then unregistered and
     * set to null in onStop, so a non-null field means registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Switches for the context menu entries and the share action. All of them start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by each blinker tick: a tick shows the time when this is true, hides it when false,
     * then inverts the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed, so it posts to the main thread's looper.
     * onTrackInfoLoaded and the asset error path use it to get dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * refreshList or the service connection consumes it once.
     */
    private int autoPlayTrack = -1;
    /**
     * View of the track info dialog (id 2). It is replaced each time that dialog is created.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 shows. It is saved across recreation and drives whether onPrepareDialog
     * fills the view.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog. It is restored after recreation and set back to 0
     * whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2. A null or empty one hides its heading, line and text views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Server status block that fillTrackInfo builds from a stream's DownloadResult. It is empty
     * for files and assets.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means dialog 3 is waiting for it. It is saved as
     * a Parcelable under GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch. It is cancelled when dialog 3 is cancelled, in resetTrackInfo and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Declared volatile so a write from another thread is seen here. isDifferentBadHtml compares a
     * uri against it to decide whether a live stream fetch is worth running.
     */
    volatile String lastBadHtml;

    public Audio260635() {
    }

    /**
     * Builds the share text for one item. With a title, the present artist, album and year are
     * joined in brackets after it, and a shareable uri is added after a space. With no title, the
     * uri alone is used. Example: title "A", no artist, album "B", year "2001" gives "A (B,
     * 2001)". The result is always formatted through listening_to, so a null item still yields
     * that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Brackets are added only if at least one of the three parts is present, so a bare
                // title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String content = trackTitle + " (";
                    // Order is artist, album, year, each joined by ", ". A missing part is skipped
                    // without leaving an empty slot, e.g. artist "X" plus year "1999" gives "(X,
                    // 1999)".
                    if (hasArtist) {
                        content += artist;
                        if (hasAlbum) {
                            content += ", " + album;
                        }

                        if (hasYear) {
                            content = content + ", " + year;
                        }
                    } else if (hasAlbum) {
                        content += album;
                        if (hasYear) {
                            content = content + ", " + year;
                        }
                    } else if (hasYear) {
                        content = content + year;
                    }

                    trackTitle = content + ")";
                }

                if (item.hasShareableUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + item.uri;
                }

                text = trackTitle;
            } else {
                // No title: the uri becomes the whole text, and an empty uri leaves the text
                // empty.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Starts the storage permission step of a ringtone request. If WRITE_EXTERNAL_STORAGE is
     * already granted, setAsRingtoneType runs at once. Otherwise the permission is requested,
     * either directly or, when the system wants a rationale, only after OK in a confirm dialog.
     * The answer comes to onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        // Stored before any dialog opens, so onRequestPermissionsResult and onActivityResult can
        // find the position later.
        this.pendingRequestCode = requestCode;
        this.pendingRequestAction = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String msg = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other choice drops the pending request, just like cancel.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio260635.this.pendingRequestCode = -1;
                                Audio260635.this.pendingRequestAction = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with the stored code, which onRequestPermissionsResult
                                // maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio260635.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio260635.this.pendingRequestCode);
                                break;
                            default:
                                Audio260635.this.pendingRequestCode = -1;
                                Audio260635.this.pendingRequestAction = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio260635.this.pendingRequestCode = -1;
                        Audio260635.this.pendingRequestAction = -1;
                    }
                });
            } else {
                // No rationale is due, so the permission is requested directly.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to ringtone types: 1 to 1, 2 to 2 and 3 to 4, the three values
            // getTypeName accepts. Any other code does nothing but still clears the pair.
            switch (requestCode) {
                case 1:
                    this.setAsRingtoneType(position, 1);
                    break;
                case 2:
                    this.setAsRingtoneType(position, 2);
                    break;
                case 3:
                    this.setAsRingtoneType(position, 4);
            }

            // The request has been served, so nothing stays pending.
            this.pendingRequestCode = -1;
            this.pendingRequestAction = -1;
        }

    }

    /**
     * Starts the manager's LOAD action for the saved JSON playlist file, passing maxAge as the
     * MAX_AGE_MILLISECS extra. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * PlaylistManagerReceiver adopts the loaded list or starts expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager.action.LOAD", null, this, Audio260635_PlaylistManager.class);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", "Audio260635_playlist.json");
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills the track info dialog fields from the item and the stream metadata, if any.
    private static void fillTrackInfo(Audio260635 audio, AudioItem item, DownloadResult result) {
        String shoutcastText;
        // The comparison with DownloadResult.empty() is by reference; onPrepareDialog passes
        // exactly that object for a uri equal to lastBadHtml. Such a result is treated like no
        // result: title only, no server block.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title goes below the item title after an empty line. For example,
            // item "Radio" and stream title "Song" give "Radio", a blank line, then "Song".
            audio.trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getStreamTitle() : item.title;
            // Five lines joined by the platform line separator: online or offline (any non-zero
            // serverStatus counts as online), current and unique listeners, peak listeners, max
            // listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(audio.getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            audio.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        audio.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared, so after any fetch that passes through here
        // dialog 2 hides those three rows.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    /**
     * Completion point of a track info fetch. It clears the task and pending item at once, then on
     * the handler's thread swaps the progress dialog 3 for a freshly filled info dialog 2. Posting
     * means the dialog work happens on the main thread whichever thread calls this.
     */
    void onTrackInfoLoaded(final AudioItem item, final DownloadResult result) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3 instead of just hiding it, so the next
                    // showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                    Audio260635.this.removeDialog(3);
                    Audio260635.fillTrackInfo(Audio260635.this, item, result);
                    Audio260635.this.trackInfoScrollY = 0;
                    Audio260635.this.showingTrackInfo = true;
                    Audio260635.this.showDialog(2);
                    Audio260635.this.isDifferentBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track info fetch once its result is in: the task and the pending item are cleared.
     */
    void resetTrackInfo() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
        }

        this.metadataTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * The new track info starts at the top of the dialog.
     */
    void refreshTrackInfoFields() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Nothing to prepare: onPrepareDialog fills dialog 2 from the trackInfo fields.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Shows the shuffle state by tint: activeColor for SHUFFLE, inactiveColor for the other modes.
     * The SHUFFLE branch keeps whatever drawable the button already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's. It then updates the
     * icon, redraws the list, stores the mode under PLAYLIST_MODE and shows msg if one is given.
     * The options menu passes null, so no toast appears there.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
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
                // The service list is shuffled again only when there is no local list or
                // hasSameOrder reports a different order. A list whose order already matches the
                // one just shuffled is not shuffled a second time.
                boolean differentPlaylist = this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist);
                if (differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences prefs = this.getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode already reads the new
                // value.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * ONE_TRACK gets its own drawable. ALL_TRACKS and OFF share the plain repeat drawable and
     * differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, updates the icon and stores it
     * under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or a touch outside goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * plays this very playlist, so playback of another list leaves the play button up. Both views
     * are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlayer = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPlayer) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPlayer) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false. For a live
     * stream, onPrepareDialog fetches remote metadata only when this is true.
     */
    private boolean isDifferentBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not write system settings. After OK it opens the system's manage write
     * settings screen for this package with request code 50, and onActivityResult then continues
     * with the storage step if access was granted. Cancel, back or any other choice drops the
     * pending pair.
     */
    private void requestWriteSettingsAndSet(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestAction = position;
        String msg = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio260635.this.pendingRequestCode = -1;
                        Audio260635.this.pendingRequestAction = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI points the settings screen at this app.
                        intent.setData(Uri.parse("package:com.prirolio.kpop.kpopringtonesoffline"));
                        Audio260635.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio260635.this.pendingRequestCode = -1;
                        Audio260635.this.pendingRequestAction = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio260635.this.pendingRequestCode = -1;
                Audio260635.this.pendingRequestAction = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * Derives activeColor and inactiveColor and tints the music controls. A value of -1 means no
     * color was given: the toolbar theme's primary color is used if that theme attribute resolves,
     * otherwise activeColor keeps its current value. inactiveColor comes from
     * ThemeUtils.getInactiveColor for that theme, or equals activeColor when no theme resolves.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                this.activeColor = primaryColor;
            }
        } else {
            this.activeColor = primaryColor;
        }

        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), this.activeColor);
        }

        // Play, pause, prev, next and both time texts take activeColor. Shuffle and repeat start
        // inactive until updateShuffleIcon and updateRepeatIcon run.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for type 1 only, that the device has a phone. Any
     * failed check shows a long toast and stops. Otherwise the item, the playlist folder and the
     * type go to SetRingtoneService; SetRingtoneReceiver is registered for its RINGTONE_SET and
     * ERROR actions.
     */
    private void setAsRingtoneType(int position, int type) {
        String status = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the only state accepted here.
        if ("mounted".equals(status)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        int msgId = R.string.unable_to_set_live_stream;
                        // getTypeName throws IllegalArgumentException for any type other than 1, 2
                        // and 4, so only those may reach this method.
                        String typeName = this.getTypeName(type);
                        Toast.makeText(this, this.getString(msgId, typeName), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int msgId = R.string.unable_to_set_no_external_storage;
            String typeName = this.getTypeName(type);
            Toast.makeText(this, this.getString(msgId, typeName), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The view is looked up once and cached; a missing view makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Starts playback of index. It marks the index current, hands the playlist to the service, and
     * sends the service's play action with TRACK_INDEX. Nothing happens unless the adapter has an
     * item there and the service is connected. If the binding was lost it binds again with the
     * same intent and onServiceConnected redraws the player; otherwise the player is redrawn now.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoplay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updatePlayerUi replace the title with the
            // service's now playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its display name and throws for anything else. For example 3 throws,
     * because 3 is the alarm request code, not the alarm type 4.
     */
    private String getTypeName(int type) {
        int resourceId;
        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resourceId);
    }

    /**
     * statusText is recorded even when the view is missing, so the text still reaches
     * onSaveInstanceState and the no_track comparisons.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Builds an automatic Playlist for the asset path with the stored shuffle and repeat modes and
     * sets it as the manager's current playlist. It then starts the EXPAND action with the four
     * resource array ids and asks for the JSON file to be saved afterwards. The reply is
     * PLAYLIST_EXPANDED or ERROR; meanwhile the refresh item spins through updateRefreshAnimation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio260635_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio260635/playlist_741929_702704_260635";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio260635_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260635_track_files);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260635_track_titles);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260635_track_descriptions);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260635_track_types);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", "Audio260635_playlist.json");
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on the first call and swapping
     * its playlist afterwards, and scrolls back to the saved listIndex. When the service is
     * connected it also runs any pending auto play once.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio260635));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is this activity's own file, separate from getPreferences2;
            // savePlaybackPosition writes listIndex there.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                // An explicit track takes priority over autoPlayFirst. Each request is consumed
                // here whether or not it played, so a later refresh does not retry it.
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // && binds tighter than ||, so this plays when the service is stopped, or when
                    // it is paused on a different playlist.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if (this.autoPlayFirst) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Same rule as for autoPlayTrack: play if the service is stopped, or paused on
                    // another playlist.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                } else {
                    return;
                }

                this.autoPlayFirst = false;
            }

        }
    }

    /**
     * A named preferences file shared by anything that opens the same name, unlike the activity's
     * own getPreferences file. It holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPreferences2() {
        return this.getSharedPreferences("com.prirolio.kpop.kpopringtonesoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. Enum valueOf throws on an unknown name instead of
     * returning null, so the fallbacks to the playlist, the service and OFF apply only if no
     * preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPreferences2();
        if (prefs != null) {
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

    /**
     * Same lookup as getRepeatMode, using the key PLAYLIST_MODE and the default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPreferences2();
        if (prefs != null) {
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
     * Saves the first fully visible row as listIndex (0 when none is fully visible, since the
     * layout manager reports -1 for that), plus the playlist's player state name and current
     * index. refreshList scrolls back to listIndex.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * True only when both service and playlist exist and isSamePlaylist matches the service's
     * list. It gates the player UI, the prev and next routing and AudioServiceReceiver.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23) apps have no runtime grant for system settings, so writing counts
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Without a TelephonyManager the device counts as phone capable.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            // PHONE_TYPE_NONE marks a device without a phone radio.
            capable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return capable;
    }

    /**
     * Expands the refresh item's action view if the menu already exists. Otherwise
     * startProgressWhenReady makes onCreateOptionsMenu do it once the item is found.
     */
    private void updateRefreshAnimation() {
        boolean startWhenReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }

        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Sets the bar and the current time back to zero; the total time is left unchanged.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Also clears startProgressWhenReady, so a menu created later does not start the animation
     * again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. When the service plays this
     * playlist and has a track, the bar's max is the duration and its progress the position, with
     * -1 shown as 0:00, and the one-second tick is scheduled while playing. Otherwise everything
     * goes idle with the no_track title.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop drops the cached seekBar.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                int duration;
                int position;
                String durationText;
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only if no view is cached yet or it still says
                    // no_track, so a message set by a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // Position and duration come from the same service, so the bar's progress can
                    // be set straight from getPosition against the max from getDuration.
                    position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        durationText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        durationText = "0:00";
                    }

                    this.setCurrentTimeText(durationText);
                    duration = this.audioService.getDuration();
                    durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    this.setTotalTimeText(durationText);
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second refresh; progressRunnable reschedules itself only
                        // while the service keeps playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only drags by the user seek, and only
                // while this playlist plays, but the time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio260635.this.audioService != null) {
                            if (Audio260635.this.isPlayingThisPlaylist()) {
                                Audio260635.this.audioService.seekTo(progress);
                            }

                            Audio260635.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // The service is missing or plays something else: idle bar, no_track title and
                // a steady time.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Gives the current playlist to the manager and asks it to write the same JSON file that
     * loadPlaylistIfStale reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager.action.SAVE", null, this, Audio260635_PlaylistManager.class);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", "Audio260635_playlist.json");
        Audio260635_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blinker and makes the time visible again, so a blink cannot leave it hidden.
     * Nothing happens when the time view was never found.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * On connect, this takes the service, redraws the player and reconciles playlists. A non-empty
     * service list that isSamePlaylist with ours replaces ours, so both share one object. An empty
     * service list is given ours. A pending auto play then runs, and the icons follow the stored
     * modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio260635.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio260635.this.serviceBound = true;
            Audio260635.this.updatePlayerUi();
            // A paused track on this playlist shows its time blinking.
            if (Audio260635.this.audioService != null && Audio260635.this.isPlayingThisPlaylist() && Audio260635.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio260635.this.blinker != null) {
                    Audio260635.this.blinker.start();
                }
            }

            Playlist serviceList;
            if (Audio260635.this.playlist != null && Audio260635.this.audioService != null) {
                serviceList = Audio260635.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // A different non-empty service list is left in place, so playback of another
                    // list is not replaced here.
                    if (Audio260635.this.playlist.isSamePlaylist(serviceList)) {
                        Audio260635.this.playlist = serviceList;
                        Audio260635.this.audioService.startIndex = 0;
                        Audio260635.this.audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio260635.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Audio260635.this.audioService.setPlaylist(Audio260635.this.playlist);
                    Audio260635.this.audioService.startIndex = 0;
                    Audio260635.this.audioService.setAutoplay(false);
                }

                // This path plays the pending track directly, without the stopped-or-paused test
                // that refreshList applies.
                if (Audio260635.this.autoPlayTrack >= 0) {
                    Audio260635.this.playTrack(Audio260635.this.autoPlayTrack);
                    Audio260635.this.autoPlayTrack = -1;
                    Audio260635.this.autoPlayFirst = false;
                } else if (Audio260635.this.autoPlayFirst) {
                    Audio260635.this.playTrack(0);
                    Audio260635.this.autoPlayFirst = false;
                }
            }

            Audio260635.this.updateShuffleIcon(Audio260635.this.getShuffleMode());
            Audio260635.this.updateRepeatIcon(Audio260635.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound drops. serviceBindRequested stays set, so onStart will not bind
            // again until onStop clears both flags.
            Audio260635.this.serviceBound = false;
        }
    };
    /**
     * Stores the cache service, marks it bound and asks it to load this screen's cache data file
     * after setting audio_cache.dat as its current file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio260635.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio260635.this.cacheBound = true;
            Audio260635.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio260635.this.audioCacheService.requestLoad("Audio260635_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio260635.this.cacheBound = false;
            // Any download request tied to the old binding is forgotten.
            Audio260635.this.cacheDownloadRequest = null;
        }
    };
    /**
     * Each tick flips the current time view between visible and invisible, so the time of a paused
     * track blinks; stopBlinking makes it visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio260635.this.currentTimeView != null) {
                Audio260635.this.currentTimeView.setVisibility(Audio260635.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio260635.this.blinkVisible = !Audio260635.this.blinkVisible;
            }

        }
    });
    /**
     * One-second refresh of the bar and current time while the service plays. It stops
     * rescheduling once isPlaying is false, and after onStop it does nothing because seekBar is
     * null by then.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio260635.this.audioService != null) {
                int position;
                String durationText;
                if (Audio260635.this.seekBar != null) {
                    position = Audio260635.this.audioService.getPosition();
                    if (position != -1) {
                        Audio260635.this.seekBar.setProgress(position);
                        durationText = TimeFormatter.format(position);
                    } else {
                        // A -1 position goes to the bar as is, and ProgressBar clamps it to 0,
                        // while the text shows 0:00.
                        Audio260635.this.seekBar.setProgress(position);
                        durationText = "0:00";
                    }

                    Audio260635.this.setCurrentTimeText(durationText);
                    if (Audio260635.this.audioService.isPlaying()) {
                        Audio260635.this.seekBar.postDelayed(Audio260635.this.progressRunnable, 1000L);
                    }
                }
            }

        }
    };

    /**
     * A row tap plays that row. Negative positions, which RecyclerView uses for "no position", are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            Audio260635.getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds the long-press menu for a row. Each entry's group id is its action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id is the row position, which
     * onContextItemSelected reads back. The info entry appears only when the row has an item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setAsRingtoneType.
            if (this.ringtoneEnabled && this.isPhoneCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio260635_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared themeChecker whether the "material" parent can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio260635.themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes a ringtone request after the write settings screen, which uses request code 50. If
     * access is now granted and a pair is pending, the storage permission step follows. If access
     * is still missing, the request is dropped. Other codes go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestAction != -1) {
                    this.requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingRequestAction);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestAction = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play gives this playlist to the service and plays its current
     * index. Pause and stop send the service's actions. Prev and next go through the service only
     * while it plays this playlist; otherwise they just move the local current index. Shuffle
     * toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, showing a
     * toast for each change.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist, play starts at index 0.
                    intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio260635.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                RecyclerView.Adapter adapter;
                if (id == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        // Without this playlist playing, previous only changes which row is
                        // current; nothing plays.
                        this.playlist.previous();
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        // MANUAL is the advance reason for a user press, as opposed to a track
                        // ending.
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // The stored mode is read, not the playlist's field, so the toggle follows
                    // what was last saved.
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    String toastMsg;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        toastMsg = this.getString(R.string.audio_shuffle_is_on);
                        this.setShuffleMode(shuffleMode, toastMsg);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        toastMsg = this.getString(R.string.audio_shuffle_is_off);
                        this.setShuffleMode(shuffleMode, toastMsg);
                    }
                } else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    String toastMsg;
                    // The switch covers all three repeat modes, so every press stores a new mode
                    // and shows a toast.
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            toastMsg = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(repeatMode, toastMsg);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            toastMsg = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(repeatMode, toastMsg);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            toastMsg = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(repeatMode, toastMsg);
                    }
                }
            }
        }

    }

    /**
     * Dispatches a context entry by group id, with the item id as the row position; -1 goes to
     * super. Ringtone, notification and alarm first need write settings access and then storage
     * permission, each possibly behind a dialog, while the pending pair carries the position.
     * Groups 11 to 19 handle downloads, cache and playback for the row. Only the download-and-play
     * paths of 11 and the play groups 14 and 15 leave the switch and reach the trailing lines.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int resId = -1;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            AudioItem audioItem;
            Intent intent;
            boolean samePlaylist = false;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // With write settings allowed it goes straight to the storage step.
                        // Otherwise the write settings dialog comes first, and onActivityResult
                        // then calls the storage step.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(1, position);
                        } else {
                            this.requestWriteSettingsAndSet(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(2, position);
                        } else {
                            this.requestWriteSettingsAndSet(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(3, position);
                        } else {
                            this.requestWriteSettingsAndSet(3, position);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningText = this.buildNowPlayingText(audioItem);
                                // When the built text is empty, the app name is used in its place.
                                if (listeningText.length() == 0) {
                                    listeningText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listeningText);
                            } else {
                                resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Kept for onPrepareDialog(3), which starts the metadata fetch for
                            // this item when the progress dialog shows.
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        // Download and play applies only to downloadable items that are not live
                        // streams; others just return true.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The two PendingIntents get separate IdGenerator ids as request
                            // codes. A PendingIntent with an equal intent and the same request
                            // code would be matched to an existing one by the system.
                            int requestCode = IdGenerator.nextId();
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
                            if (this.playlist != null) {
                                serviceIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_ID", this.playlist.id);
                            }

                            serviceIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio260635_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audio260635_PlaylistManager.createLoadIntent(this, "Audio260635_playlist.json");
                            // The load intent travels as a PendingIntent, so it can be fired later
                            // to reload this playlist from its JSON file.
                            serviceIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            // Without a PendingIntent there is nothing to autoplay with, so the
                            // error is shown and nothing is downloaded.
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            if (this.audioCacheService != null) {
                                // With a bound cache service, the uri and the play PendingIntent
                                // go straight to startDownload. Otherwise the same data goes into
                                // a DOWNLOAD intent with AUTOPLAY set.
                                this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                break;
                            }

                            intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", true);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(intent);
                            break;
                        }
                    }
                    return true;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        // Download only, without autoplay; live streams and items that are not
                        // downloadable are ignored.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                                return true;
                            }

                            intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", false);
                            this.startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it, nothing happens.
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                // Both groups simply play the row.
                case 15:
                    this.playTrack(position);
                    break;
                // Pause, stop and rewind act only when the service plays this very playlist and
                // the position is its current track.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // Pause and stop act only on the row that is current in the playlist the
                        // service is playing.
                        if (samePlaylist && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoplay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (samePlaylist && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoplay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                    }
                    return true;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // Rewind: for the current track of the active playlist it seeks to 0 and
                        // resets the cached progress. For any other row it resets only the cached
                        // progress, which needs the cache service. The list is redrawn only if
                        // something changed.
                        if (samePlaylist && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoplay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                // With a bound cache service the cache entry is deleted directly;
                                // otherwise a DELETE intent carries the uri.
                                this.audioCacheService.deleteCache(audioItem.uri);
                                return true;
                            }

                            intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

            Audio260635.getEventName();
            this.getActivityTitleForAnalytics();
            return true;
        }
    }

    /**
     * Inflates the music controls stub, wires the buttons, sets up the list and restores dialog
     * and title state, then obtains the playlist. With no manager job running, an expandable
     * playlist is loaded from its saved file and a fixed one is built from resources and shown at
     * once. With a job already running, as after a rotation, only the flags are set, and the
     * spinner resumes for an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio260635_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A null inflated view hides the stub.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = AppInfo.getAppNameResId(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html is written under the same spelling in onSaveInstanceState; both
            // places must change together.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Showing the saved title early keeps it visible before the service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // Checks whether the manager is already loading or expanding, so a recreated screen does
        // not start a second job.
        if (!Audio260635_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio260635_track_types, R.array.Audio260635_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist is accepted with a one-day max age, 1000*60*60*24 = 86,400,000
                // ms, or with 0 when a track info dialog is being restored.
                long maxAge = !this.showingTrackInfo && !showTrackInfo ? 1000L * 60L * 60L * 24L : 0L;
                this.loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio260635/playlist_741929_702704_260635";
                expander = expander.fromResources(this, R.array.Audio260635_track_files, R.array.Audio260635_track_titles, R.array.Audio260635_track_descriptions, R.array.Audio260635_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                // Built at once, so the list shows without waiting for a broadcast.
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the saved values stay.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio260635_track_types, R.array.Audio260635_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio260635_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAnimation();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
        // calls it again with a real color.
        this.applyThemeColors(-1);
    }

    /**
     * Creates two managed dialogs: 2 is the track info dialog on a fresh audio_track_info view,
     * and 3 is an indeterminate progress dialog shown while info loads. Their content and the
     * fetch are handled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        ProgressDialog progressDlg;
        switch (id) {
            case 2:
                // trackInfoView is replaced each time dialog 2 is created, so onPrepareDialog and
                // onSaveInstanceState read the current view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the saved state no longer
                        // marks the dialog as open.
                        Audio260635.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio260635.this.showingTrackInfo = false;
                    }
                }).create();
                return dlg;
            case 3:
                progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(this.getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts a running fetch and discards the
                        // dialog. With no task running, the dialog closes and nothing is cleared.
                        if (Audio260635.this.metadataTask != null) {
                            Audio260635.this.metadataTask.cancel(true);
                            Audio260635.this.metadataTask = null;
                            Audio260635.this.pendingTrackItem = null;
                            Audio260635.this.removeDialog(3);
                        }

                    }
                });
                return progressDlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action always shows in the bar. The refresh item
     * exists only while needRefreshAction is set. A refresh requested before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item always shows in the bar with the share icon;
        // otherwise it is removed from the menu.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            // Kept so updateRefreshAnimation and stopRefreshAnimation can expand and collapse its
            // action view.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the service reference; onStop has already unbound the
     * service.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items need a playlist, otherwise they fall to super.
     * Shuffle items apply their mode and still pass to super. Share builds its text from the
     * service's track if it has one, else from the playlist's current item, else from the app
     * name. Refresh saves the list position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String text;
                String location;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    text = "";
                    location = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared.
                    if (location != null && location.length() > 0 && !location.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, location);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                } else {
                    text = "";
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The list position is saved before the expansion, so refreshList can scroll back
                // after the new list arrives.
                this.savePlaybackPosition();
                this.expandPlaylist();
                Audio260635.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
        }

        // Items not handled here go to super.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so refreshList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog shows. For 3 it starts the fetch for pendingTrackItem:
     * RemoteMetadataTask for a live stream unless its uri equals lastBadHtml, AssetTrackInfoTask
     * on an asset opened from the playlist folder, and FileTrackInfoTask on the uri otherwise. For
     * 2 it copies the trackInfo fields into the view and hides each section that has no text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id != 2) {
            if (id == 3) {
                AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (this.isDifferentBadHtml(audioItem.uri)) {
                            this.pendingTrackItem = audioItem;
                            Audio260635DownloadCallback taskCallback = new Audio260635DownloadCallback(this, audioItem);
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(taskCallback);
                            this.metadataTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        } else {
                            // The uri equals the last bad page, so no request is made and the
                            // dialog shows the item's own title and description with an empty
                            // result.
                            DownloadResult result = DownloadResult.empty();
                            this.onTrackInfoLoaded(audioItem, result);
                        }
                    } else {
                        this.pendingTrackItem = audioItem;
                        Audio260635TrackInfoCallback taskCallback = new Audio260635TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskCallback);
                            this.metadataTask = assetTask;
                            try {
                                String filename = audioItem.uri;
                                // Asset names are relative to the playlist folder: folder "a" and
                                // uri "b.mp3" open "a/b.mp3", while a null or empty folder leaves
                                // the uri as is.
                                String assetFolder = this.playlist != null ? this.playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filename = assetFolder + "/" + filename;
                                }

                                // A missing asset throws IOException. The catch clears the fetch
                                // state and posts Audio260635TrackInfoRunnable for the item
                                // instead.
                                AssetFileDescriptor afd = this.getAssets().openFd(filename);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    Runnable notifyRunnable = new Audio260635TrackInfoRunnable(this, audioItem);
                                    this.handler.post(notifyRunnable);
                                }
                            }
                        } else {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(taskCallback);
                            this.metadataTask = fileTask;
                            fileTask.execute(audioItem.uri);
                        }
                    }
                } else if (this.handler != null) {
                    // Dialog 3 shown with no pending item is handed to Audio260635ErrorRunnable,
                    // also posted.
                    Runnable notifyRunnable = new Audio260635ErrorRunnable(this);
                    this.handler.post(notifyRunnable);
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            // A missing or empty title falls back to the track_has_no_title string.
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                } else {
                    text = this.getString(R.string.track_has_no_title);
                }

                textView.setText(text);
            }

            // Artist, album, year, server status and description each have a heading, a line and a
            // text view, and all three show or hide together.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted to the view's queue, so it runs after the current
                    // layout pass and restores the saved trackInfoScrollY.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio260635.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Each time the menu opens, this checks the submenu items matching the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        MenuItem item;
        if (subItem != null) {
            SubMenu submenu = subItem.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL counts as shuffle on.
                int itemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            SubMenu submenu = subItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                }

                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request started in requestStoragePermissionAndSet.
     * grantResults can be empty when the request is interrupted, hence the length check. The
     * pending pair is cleared on every path, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneType(this.pendingRequestAction, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneType(this.pendingRequestAction, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request code 3 stands for the alarm, whose type is 4.
                    this.setAsRingtoneType(this.pendingRequestAction, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRequestAction = -1;
    }

    /**
     * When the screen returns, an expandable playlist also refreshes the ad. Depending on the
     * manager's last status it expands again (EXPANDED) or loads with a one-day max age (SAVED);
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio260635_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being carried across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: dialog flags and texts, the pending info item, the
     * refresh flags and the title. The scroll offset is read from the dialog only while it shows;
     * otherwise it is not saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once with the START action and player type 0, registers the three
     * local receivers, then redraws the player. The bind result arrives in audioServiceConnection.
     * Each receiver is created only while its field is null, so a repeated onStart does not
     * register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            // The service's state, text, position, track and error broadcasts all go to
            // AudioServiceReceiver.
            filter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio260635.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio260635.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // The manager's loaded, not loaded, saved, expanded and error broadcasts all go to
            // PlaylistManagerReceiver.
            filter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio260635.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache refresh, unbinds and unregisters everything onStart set up, drops cached
     * views and stops the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio260635_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }

        // A bind that is only requested has still called bindService, so it is unbound too.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped, so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Once the toolbar palette is known, the controls bar takes the primary color and the control
     * tints are recomputed from the dark color. A -1 primary leaves the bar's background as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the service's state, position, text and error broadcasts, but only while the
     * service plays this playlist; other playback is ignored. STATE_CHANGED sets the title,
     * buttons, blinking and bar for each PlayerState, then redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio260635.this.isPlayingThisPlaylist()) {
                if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.STATE");
                    intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlayerState name; valueOf throws on any other
                    // value.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    String title;
                    switch (state) {
                        // Preparing already shows pause and a zeroed time, before playback
                        // actually starts.
                        case Preparing:
                            if (Audio260635.this.audioService != null) {
                                title = Audio260635.this.audioService.getNowPlayingText();
                                Audio260635.this.setTrackTitle(title);
                            }

                            Audio260635.this.updatePlayPauseButtons(true);
                            Audio260635.this.stopBlinking();
                            if (Audio260635.this.seekBar != null) {
                                Audio260635.this.seekBar.setProgress(0);
                            }

                            Audio260635.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio260635.this.resetProgress();
                            Audio260635.this.updatePlayPauseButtons(false);
                            Audio260635.this.stopBlinking();
                            // Stopped blanks a real title but keeps the no_track text.
                            if (Audio260635.this.statusText != null && !Audio260635.this.statusText.equals(Audio260635.this.getString(R.string.no_track))) {
                                title = "";
                                Audio260635.this.setTrackTitle(title);
                            }
                            break;
                        case Paused:
                            Audio260635.this.updatePlayPauseButtons(false);
                            // A paused track's time blinks.
                            if (Audio260635.this.blinker != null) {
                                Audio260635.this.blinker.start();
                            }
                            break;
                        // Playing redraws everything, which also restarts the one-second progress
                        // tick.
                        case Playing:
                            Audio260635.this.updatePlayerUi();
                            Audio260635.this.updatePlayPauseButtons(true);
                            Audio260635.this.stopBlinking();
                    }

                    RecyclerView.Adapter adapter = Audio260635.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio260635.this.seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int position = intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.extra.SEEK_POSITION", 0);
                        Audio260635.this.seekBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        Audio260635.this.setCurrentTimeText(positionText);
                    }
                } else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, a real title is
                    // blanked instead, as in the Stopped state.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio260635.this.getString(R.string.no_track);
                    } else if (Audio260635.this.audioService != null && Audio260635.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio260635.this.statusText != null && !Audio260635.this.statusText.equals(Audio260635.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    Audio260635.this.setTrackTitle(nowPlayingText);
                } else if (!"com.prirolio.kpop.kpopringtonesoffline.broadcast.TRACK_CHANGED".equals(action) && "com.prirolio.kpop.kpopringtonesoffline.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio260635.this.setTrackTitle(message);
                    }
                }

            }
        }
    }

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * current playlist with the stored modes, sync it to the service and redraw; LOADED also saves
     * it and redraws the player, and EXPANDED stops the spinner. NOT_LOADED starts an expansion,
     * and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist managerPlaylist;
            if ("com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                samePlaylist = true;
                // samePlaylist turns false without a service, or when the service's playlist is
                // non-null and differs from ours. A service with no playlist counts as the same.
                if (Audio260635.this.audioService == null || Audio260635.this.audioService.getPlaylist() != null && !Audio260635.this.audioService.getPlaylist().isSamePlaylist(Audio260635.this.playlist)) {
                    samePlaylist = false;
                }

                // Modes are read from preferences before the swap, so the manager's playlist takes
                // the user's stored modes.
                repeatMode = Audio260635.this.getRepeatMode();
                shuffleMode = Audio260635.this.getShuffleMode();
                managerPlaylist = Audio260635_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio260635.this.playlist = managerPlaylist;
                    Audio260635.this.playlist.repeatMode = repeatMode;
                    Audio260635.this.playlist.shuffleMode = shuffleMode;
                    this.setPlaylistFromManager(Audio260635.this.playlist);
                    Audio260635.this.refreshList();
                    Audio260635.this.updateShuffleIcon(Audio260635.this.getShuffleMode());
                    Audio260635.this.updateRepeatIcon(Audio260635.this.getRepeatMode());
                    // The adopted playlist is written back to the JSON file.
                    Audio260635.this.savePlaylist();
                    if (samePlaylist) {
                        Audio260635.this.audioService.setPlaylist(Audio260635.this.playlist);
                        Audio260635.this.audioService.startIndex = 0;
                    }

                    Audio260635.this.updatePlayerUi();
                    // A paused track of this playlist starts blinking, as in onServiceConnected.
                    if (Audio260635.this.audioService != null && Audio260635.this.isPlayingThisPlaylist() && Audio260635.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Audio260635.this.blinker != null) {
                            Audio260635.this.blinker.start();
                        }
                    }
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expansion.
                Audio260635.this.expandPlaylist();
            } else {
                String status;
                if ("com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    samePlaylist = true;
                    if (Audio260635.this.audioService == null || Audio260635.this.audioService.getPlaylist() != null && !Audio260635.this.audioService.getPlaylist().isSamePlaylist(Audio260635.this.playlist)) {
                        samePlaylist = false;
                    }

                    repeatMode = Audio260635.this.getRepeatMode();
                    shuffleMode = Audio260635.this.getShuffleMode();
                    managerPlaylist = Audio260635_PlaylistManager.getCurrentPlaylist();
                    if (managerPlaylist != null) {
                        Audio260635.this.playlist = managerPlaylist;
                        Audio260635.this.playlist.repeatMode = repeatMode;
                        Audio260635.this.playlist.shuffleMode = shuffleMode;
                        this.setPlaylistFromManager(Audio260635.this.playlist);
                        Audio260635.this.refreshList();
                        Audio260635.this.updateShuffleIcon(Audio260635.this.getShuffleMode());
                        Audio260635.this.updateRepeatIcon(Audio260635.this.getRepeatMode());
                        if (samePlaylist) {
                            Audio260635.this.audioService.setPlaylist(Audio260635.this.playlist);
                            Audio260635.this.audioService.startIndex = 0;
                        }
                    }

                    Audio260635.this.stopRefreshAnimation();
                } else if (!"com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.prirolio.kpop.kpopringtonesoffline.Audio260635.PlaylistManager.broadcast.ERROR".equals(action)) {
                    status = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Audio260635.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }

            }
        }

        /**
         * Gives the service the new playlist while keeping its place. If the service's list equals
         * ours, no index is remapped. If it is a different playlist entirely, the method returns
         * and the service keeps its list. Otherwise the playing track is found in the new list,
         * first by item and then by uri, and made current. The service's state is copied onto the
         * new list before it is handed over.
         */
        private void setPlaylistFromManager(Playlist newPlaylist) {
            Audio260635 act = Audio260635.this;
            if (act.audioService != null && newPlaylist != null) {
                Playlist currentPlaylist = act.audioService.getPlaylist();
                if (currentPlaylist != null) {
                    Playlist.prepare();
                    if (!currentPlaylist.equalsPlaylist(act.playlist)) {
                        if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }

                        int index = currentPlaylist.getCurrentIndex();
                        // The stored index is trusted only if it still points at the item the
                        // service plays. For example, index 3 holding a different item is looked
                        // up again.
                        if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), act.audioService.getCurrentItem())) {
                            AudioItem currentTrack = act.audioService.getCurrentItem();
                            if (currentTrack != null) {
                                index = newPlaylist.indexOf(currentTrack);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(currentTrack.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // A track not found in the new list (-1) leaves the new list's current
                        // index unchanged.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }

                    newPlaylist.playerState = act.audioService.getState();
                }

                act.audioService.setPlaylist(newPlaylist);
                act.audioService.startIndex = 0;
            }
        }
    }

    /**
     * Background pass that makes the cache records match the files and the player. Items marked
     * downloaded whose file is not found lose the flag, a DOWNLOADED status becomes the flag or
     * NONE, queued items start downloading when allowed, and play statuses follow the service's
     * current track. onPostExecute redraws the list if anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read. It must be set before execute, since
         * doInBackground dereferences it at once.
         */
        Audio260635 audio;

        CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean wasReset = false;
            if (this.audio.playlist != null && this.audio.audioCacheService != null) {
                // Read once per pass. File existence is checked only when isWifiConnected is true;
                // when it is false, every downloaded item counts as missing.
                boolean isWifiConnected = ConnectivityChecker.isWifiConnected();
                boolean isOnline = ConnectivityChecker.isDownloadAllowed();
                if (this.audio.audioService != null) {
                    boolean isActivePlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                    // When this playlist is not the service's, currentTrack is AudioItem.empty()
                    // rather than the playing item.
                    AudioItem currentTrack = isActivePlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.audio.playlist.size();

                    for (int i = 0; i < n; ++i) {
                        // Checked for each item, so cancel(true) from onStop ends the loop early.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = this.audio.playlist.getItem(i);
                        if (item != null) {
                            String src = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            CacheItem cacheItem;
                            boolean fileExists;
                            CacheItem.CacheStatus cacheStatus;
                            if (this.audio.audioCacheService.isDownloaded(src)) {
                                cacheItem = this.audio.audioCacheService.getCacheItem(src);
                                if (cacheItem.downloaded) {
                                    fileExists = false;
                                    if (isWifiConnected && this.audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = this.audio.audioCacheService.getCachePath(cacheItem.fileName);
                                        File localFile = new File(path);
                                        if (localFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        this.audio.audioCacheService.setDownloaded(src, false);
                                        wasReset = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    fileExists = false;
                                    if (isWifiConnected && this.audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = this.audio.audioCacheService.getCachePath(cacheItem.fileName);
                                        File localFile = new File(path);
                                        if (localFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        this.audio.audioCacheService.setDownloaded(src, true);
                                    } else {
                                        this.audio.audioCacheService.setStatus(src, CacheItem.CacheStatus.NONE);
                                    }

                                    wasReset = true;
                                }

                                cacheStatus = cacheItem.status;
                                // Queued items are downloaded only when downloads are allowed, and
                                // only if they are downloadable and not live streams.
                                if (isOnline && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.audio.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!isActivePlaylist || !isCurrentTrack)) {
                                    this.audio.audioCacheService.setStatus(src, CacheItem.CacheStatus.STOPPED);
                                    wasReset = true;
                                }
                            }

                            // The active current track's status follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (isActivePlaylist && isCurrentTrack) {
                                if (this.audio.audioService.isPlaying()) {
                                    if (this.audio.audioService.isStreaming()) {
                                        this.audio.audioCacheService.setStatus(src, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        this.audio.audioCacheService.setStatus(src, CacheItem.CacheStatus.PLAYING);
                                    }

                                    wasReset = true;
                                } else if (this.audio.audioService.isPaused()) {
                                    this.audio.audioCacheService.setStatus(src, CacheItem.CacheStatus.PAUSED);
                                    wasReset = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the file checks run and play statuses are left
                    // alone.
                    int n = this.audio.playlist.size();

                    for (int i = 0; i < n; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = this.audio.playlist.getItem(i);
                        if (item != null) {
                            String src = item.uri;
                            if (this.audio.audioCacheService.isDownloaded(src)) {
                                CacheItem cacheItem = this.audio.audioCacheService.getCacheItem(src);
                                boolean fileExists;
                                String path;
                                File localFile;
                                if (cacheItem.downloaded) {
                                    fileExists = false;
                                    if (isWifiConnected && this.audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        path = this.audio.audioCacheService.getCachePath(cacheItem.fileName);
                                        localFile = new File(path);
                                        if (localFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    // A downloaded item whose file is found needs no change.
                                    if (fileExists) {
                                        continue;
                                    }

                                    this.audio.audioCacheService.setDownloaded(src, false);
                                    wasReset = true;
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    fileExists = false;
                                    if (isWifiConnected && this.audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        path = this.audio.audioCacheService.getCachePath(cacheItem.fileName);
                                        localFile = new File(path);
                                        if (localFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        this.audio.audioCacheService.setDownloaded(src, true);
                                    } else {
                                        this.audio.audioCacheService.setStatus(src, CacheItem.CacheStatus.NONE);
                                    }

                                    wasReset = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.audio.playlist != null) {
                AudioCacheService service = this.audio.audioCacheService;
            }

            // Reports whether any record changed.
            return new Boolean(wasReset);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean reset = (Boolean) result;
            if (!this.isCancelled()) {
                if (!reset) {
                    return;
                }

                if (this.audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_SET".equals(action) || "com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }
}
