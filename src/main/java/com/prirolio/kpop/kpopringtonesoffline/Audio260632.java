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
 * The activity passes itself to PlaylistAdapter as both item-click and context-menu listener, so
 * row taps reach onItemClick and long presses reach onCreateContextMenu with the row index.
 */
public class Audio260632
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener
{
    private static boolean debugEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the "material" parent
     * can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Instance data
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate then fills it from AppInfo.
     */
    int appNameRes = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * incoming service text may replace the title.
     */
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retaining;

    // UI
    protected RecyclerView recyclerView;
    /**
     * Shared by saveListPosition, which stores the first fully visible row under "listIndex", and
     * refreshList, which scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, set in onCreateOptionsMenu only when refreshNeeded is true and null
     * otherwise; startRefreshAnimation and stopRefreshAnimation expand or collapse its action view
     * only when it exists.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh animation was asked for while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the menu exists; saved as
     * "StartProgressWhenActionReady" so it survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh action; it becomes true when the playlist is
     * expandable and is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;

    // Playlist
    private Playlist playlist;
    /**
     * True when the track resources describe a playlist the manager must expand. It selects
     * loading from file in onCreate, reloading or re-expanding in onRestart, and saving the file
     * in onStop.
     */
    private boolean expandable;

    /**
     * Sound type waiting for permissions: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
     * numbers are the context-menu group ids and the permission request codes, so
     * onRequestPermissionsResult can switch on the request code. Every path that finishes or
     * abandons a request sets both pending fields back to -1.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track the pending sound request applies to, -1 when nothing is
     * pending.
     */
    private int pendingIndex = -1;

    // Current player type
    private PlayerType playerType = PlayerType.STREAM;

    // Track info state
    boolean showingTrackInfo;
    /**
     * Track whose information is being fetched; non-null means a retrieval is under way. It is
     * saved as the "GettingTrackInfo" parcelable, and finding it on restore makes onCreate load
     * the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running retrieval task; cancelled with interruption by resetTrackInfo, onDestroy and
     * cancelling the progress dialog, and cleared by showTrackInfo once results are delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewUrl to decide whether live-stream metadata is downloaded again; saved
     * and restored under the "LastBad7Html" key. Being volatile, every read sees the latest write
     * from any thread.
     */
    volatile String lastUrl;
    /**
     * Texts of the track info dialog sections. showTrackInfo or the restore in onCreate fills
     * them, onPrepareDialog shows each section only when its text is non-null and non-empty, and
     * onSaveInstanceState saves all of them.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view: read from the view in
     * onSaveInstanceState, reset to 0 for new info, and applied by a posted scrollTo once the view
     * is laid out.
     */
    int scrollY;
    /**
     * Content view inflated in onCreateDialog; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // Services
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected. bindRequested
     * covers the gap between bindService and the connection, and onStop unbinds when either flag
     * is set.
     */
    private boolean serviceBound = false;
    /**
     * The three receivers are non-null exactly while registered with localBroadcast, from onStart
     * to onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private Audio260632.AudioServiceReceiver audioReceiver;
    private Audio260632.SetRingtoneReceiver ringtoneReceiver;
    private Audio260632.PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Bound cache service, set by cacheConnection. While it is null, the download and delete
     * context actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;
    private CacheController cacheController;
    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * Background cache sync task; onStop cancels it and drops the reference.
     */
    private Audio260632.CacheUpdateTask cacheTask;

    // Controls
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * These view references are looked up lazily on first use. titleView and seekBar are cleared
     * in onStop and playTrack clears titleView, so the next access finds the current views again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queuing another.
     */
    private Toast toast = null;

    // Colors
    private int activeColor = -536870913;
    /**
     * Both colors start at the same value and are replaced by applyTheme, which onCreate and
     * onToolbarSwatchReady call.
     */
    private int inactiveColor = -536870913;

    // State
    private boolean bindRequested = false;
    /**
     * When true, the next refreshList or service connection starts track 0; onCreate sets it false
     * and both consumers clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Feature switches: the first four each gate one context-menu entry and its handler in
     * onContextItemSelected, and shareMenuEnabled decides whether the options menu keeps the share
     * action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Blinking
    private boolean blinkOn = false;
    /**
     * Each time the Blinker runs this task it flips the current-time label between visible and
     * invisible, which makes the time blink while paused; stopBlinking makes the label visible
     * again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                // blinkOn holds the state to apply on the next run, so alternate runs show and
                // hide the label.
                blinkOn = !blinkOn;
            }
        }
    });

    // Look for changes to the current track position
    private final Handler handler = new Handler();
    /**
     * Polls the service position while playing: each run moves the seek bar and time label, then
     * reposts itself one second later only if the service is still playing, so pausing or stopping
     * ends the loop. refreshPlayerUi starts it.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // The seek bar's maximum is the service duration set in refreshPlayerUi, so
                    // position and duration share one scale.
                    int seekPosition = audioService.getPosition();

                    // A position of -1 means the service has none; the label then shows "0:00".
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // postDelayed on the seek bar schedules the next run through that view, so a
                    // view that is gone stops the loop from reaching a fresh bar.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // Display rotation at creation time
    private int rotation = -1;

    /**
     * Track requested through the "AutoPlayTrack" intent extra, -1 when none; refreshList or
     * onServiceConnected plays it once and resets it to -1.
     */
    private int autoPlayIndex = -1;

    // ------------------------------------------------------------------------
    // Event helper functions
    // ------------------------------------------------------------------------

    private static String getEventName()
    {
        // Lowercasing "Audio" gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share sentence for one item. With a title, the text is the title followed by the
     * non-empty album, artist and year in parentheses joined by ", ", plus a space and the item
     * URI when hasShareableUrl is true; without a title it is the URI alone. For title "Song", no
     * album, artist "Band" and no year the inner text is "Song (Band)". The result always passes
     * through the listening_to format, so a null item still yields that string with empty inner
     * text.
     */
    private String getListeningText(AudioItem item)
    {
        String listeningTo = "";

        // A null item skips all building and leaves the inner text empty.
        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                StringBuilder sb = new StringBuilder();

                sb.append(title);

                // Parentheses are added only when at least one of album, artist and year is
                // non-empty, so a bare title stays as "Song".
                if (haveAlbum || haveArtist || haveYear)
                {
                    sb.append(" (");

                    if (haveAlbum)
                    {
                        sb.append(album);

                        if (haveArtist)
                            sb.append(", ").append(artist);

                        if (haveYear)
                            sb.append(", ").append(year);
                    }
                    else if (haveArtist)
                    {
                        sb.append(artist);

                        if (haveYear)
                            sb.append(", ").append(year);
                    }
                    else if (haveYear)
                        sb.append(year);

                    sb.append(")");
                }

                // sb already holds the non-empty title, so the URI is always separated from it by
                // a space.
                if (item.hasShareableUrl())
                {
                    if (sb.length() > 0)
                        sb.append(" ");

                    sb.append(item.uri);
                }

                listeningTo = sb.toString();
            }
            else
            {
                // Without a title the URI, if any, is the whole text; a null or empty URI leaves
                // the inner text empty.
                String url = item.uri;

                if (url != null && url.length() > 0)
                    listeningTo = item.uri;
            }
        }

        // The inner text is the argument of the listening_to format string, so callers always
        // receive that string's wording around it.
        return getString(R.string.listening_to, listeningTo);
    }

    // Runtime permission handling
    private void setWithPermission(int type, int index)
    {
        // Runs a sound request once WRITE_EXTERNAL_STORAGE is granted. With the permission already
        // held, setRingtone runs at once for the type and the pending fields are cleared. Without
        // it, either a rationale dialog whose OK button requests the permission is shown or the
        // permission is requested directly; both use the type as request code, and
        // onRequestPermissionsResult finishes the job with pendingIndex.
        int permissionRequestType;
        int permissionRequestIndex;
        boolean deferred = false;

        // Stored first because the dialog listeners and onRequestPermissionsResult read the
        // request back from these fields, not from the arguments.
        pendingType = type;
        pendingIndex = index;

        // See if the storage permission is granted
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation to the user?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Yes, so explain why we need it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: // OK
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio260632.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingType);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE: // Cancel
                            default:
                                // Declining the rationale drops the request so no later callback
                                // acts on it.
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                },
                                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        // Dismissing the dialog with back or an outside touch drops the request
                        // too.
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });

                // deferred marks that a dialog or a system callback will finish the request, so
                // the immediate branch below is skipped.
                deferred = true;
            }
            else
            {
                // No, so request the permission. The result will be
                // received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                    type);
                deferred = true;
            }
        }

        // We don't need to ask for permission so handle it on the spot
        if (!deferred)
        {
            // Get the request type and index
            permissionRequestType = pendingType;
            permissionRequestIndex = pendingIndex;

            // Types 1, 2 and 3 select the RingtoneManager type; any other value only clears the
            // pending fields.
            switch (permissionRequestType)
            {
                case 1:
                    setRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after the immediate run so a later permission callback cannot repeat it.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, sending a maximum
     * age in milliseconds with it; onCreate passes a day or 0 and onRestart a day. The outcome
     * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent;

        intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260632.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio260632_PlaylistManager.class);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME",
                                    "Audio260632_playlist.json");
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                    maxAgeMillis);
        // The load runs in the manager service, so the playlist field keeps its old value until
        // the broadcast arrives.
        startService(intent);
    }

    /**
     * Delivers finished track info to the dialog. It first marks the retrieval as over by clearing
     * task and item, so onSaveInstanceState stops saving it as running, then posts the dialog work
     * to handler. A result that is neither null nor DownloadResult.empty() adds the stream title
     * under the item title and fills the statistics section; otherwise only the item title shows.
     * Artist, album and year are emptied, so onPrepareDialog hides those sections, and the
     * description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    StringBuilder sb = new StringBuilder();

                    // Cancel the progress dialog, if it is showing
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // A null result or DownloadResult.empty() leaves the statistics section empty,
                    // which hides it.
                    if (result != null && result != DownloadResult.empty())
                    {
                        // Read the stream title and shoutcast statistics
                        String newline = System.getProperty("line.separator");

                        // Two line separators put the stream title in its own paragraph below the
                        // item title: "Station", a blank line, then the current stream title.
                        if (result.getStreamTitle().length() > 0)
                            trackTitle = item.title + newline + newline + result.getStreamTitle();
                        else
                            trackTitle = item.title;

                        // A serverStatus of 0 shows the offline text and any other value the
                        // online text; the remaining lines hold the listener counts and the
                        // bitrate, one per line.
                        sb.append(getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackShoutcast = sb.toString();
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // Restore the text scroll position to the top
                    scrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set just before showDialog, so the onPrepareDialog run
                    // that showDialog triggers fills the sections from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends a track-info retrieval, as onDestroy does, so a finished one is not saved as still
     * running.
     */
    void resetTrackInfo()
    {
        if (trackInfoTask != null)
            trackInfoTask.cancel(true);
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // Restore the text scroll position to the top
    void refreshTrackInfoFields()
    {
        scrollY = 0;
    }

    // Nothing to prepare here: onPrepareDialog fills the dialog from the fields
    void prepareTrackInfoDialog()
    {
    }

    /**
     * Shuffle on tints the indicator with activeColor and keeps its image; sequential or any other
     * mode puts back the shuffle icon and tints it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists and persists it. The activity's playlist is
     * reshuffled on SHUFFLE; the service's playlist gets the same mode but is reshuffled only when
     * its order differs from the activity's, which covers the case where both fields point at one
     * object. Afterwards the indicator and list are redrawn, PLAYLIST_MODE is written and the
     * optional message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist servicePlaylist = null;
        SharedPreferences prefs;

        if (playlist != null)
        {
            // The mode is set before shuffling so the playlist already carries SHUFFLE when it
            // reorders.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        // A missing service or a service without a playlist leaves only the activity's list
        // changed.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // Only shuffle the service queue if it is not the
            // same instance as the current playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // With no activity playlist there is nothing to compare against, so the service
                // list is shuffled.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                    servicePlaylist.shuffle();
            }
        }

        // Update the shuffle indicator on the UI
        updateShuffleIndicator(shuffleMode);
        // recyclerView is set in onCreate and not null-checked here; redrawing makes the rows
        // follow the new order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Persist the playlist mode in shared preferences
        prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // The constant's name is stored and read back with valueOf in getSavedShuffleMode,
                // so renaming a ShuffleMode constant makes an old saved value throw
                // IllegalArgumentException there.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to storage before returning, and the next getSavedShuffleMode call
                // reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK uses the repeat-one icon with the active tint, ALL_TRACKS the plain repeat icon
     * with the active tint, and OFF or any other mode the plain icon with the inactive tint, so
     * the icon shape tells single from all.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, redraws the indicator,
     * stores the constant name under REPEAT_MODE for getSavedRepeatMode, and toasts the message if
     * one is given; a missing service or playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        SharedPreferences prefs;

        if (audioService != null)
        {
            // The service keeps its own mode because it may hold a different Playlist object than
            // the activity.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the repeat indicator on the UI
        updateRepeatIndicator(repeatMode);

        // Persist the repeat mode in shared preferences
        prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back or an outside touch calls
     * cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);

        // The listener must therefore handle both button values.
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Shows pause only when the service is playing and holds this activity's playlist; otherwise
     * play shows. With another playlist playing, isPlaying is true but isCurrentPlaylistPlaying is
     * false, so the play button stays visible. Buttons missing from the layout are skipped.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        // Is the current playlist currently playing?
        boolean playingPlaylist = isPlaying;

        if (playingPlaylist)
            playingPlaylist = isCurrentPlaylistPlaying();

        // Update the view
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            // The two buttons are always set to opposite visibilities, so exactly one of them
            // shows when both exist.
            playButton.setVisibility(playingPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playingPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null URL that differs from lastUrl; a null URL counts as not new.
     */
    private boolean isNewUrl(String newUrl)
    {
        return (newUrl != null && !newUrl.equals(lastUrl));
    }

    /**
     * Used when Settings.System.canWrite is false. It records the request and asks for
     * confirmation; OK opens the system write-settings screen for this package with request code
     * ACTIVITY_REQUEST_WRITE_SETTINGS, and onActivityResult checks the permission again before
     * continuing through setWithPermission. Cancel, back or an outside touch clear the pending
     * request.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent;

                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.prirolio.kpop.kpopringtonesoffline"));
                                startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                            new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored. The single toast is created on first use with empty text and
     * then has its text replaced for each message.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Computes the control colors and tints the controls. A tint of -1 means none was given: the
     * active color is then the primary color of the theme named by the toolbar_theme attribute,
     * and stays unchanged if that attribute resolves to 0. The inactive color is derived from the
     * same theme and the active color, or equals the active color when there is no theme. Play,
     * pause, previous, next and the title and time texts get the active color; shuffle and repeat
     * start inactive until their update methods tint them by mode.
     */
    private void applyTheme(int tintColor)
    {
        // onToolbarSwatchReady can also pass -1, so this branch covers both the first call from
        // onCreate and a swatch without a tint.
        if (tintColor == -1)
        {
            int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

            if (theme != 0)
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
        }
        else
            activeColor = tintColor;

        inactiveColor = activeColor;
        // The theme is resolved again here because the lookup above runs only when no tint was
        // passed.
        int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            // Derive the inactive color from the toolbar theme and the tint color
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), activeColor);
        }

        ImageView button;

        button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null)
            view.setTextColor(activeColor);

        view = (TextView) findViewById(R.id.time_current);
        if (view != null)
            view.setTextColor(activeColor);

        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = (TextView) findViewById(R.id.time_total);
        if (view != null)
            view.setTextColor(activeColor);
    }

    /**
     * Checks each precondition before starting SetRingtoneService and shows a long toast for the
     * first that fails: external storage must be mounted, a playlist must exist, the index must
     * hold an item, the item must not be a live stream, and a ringtone needs hasTelephony. The
     * service receives the item, the playlist folder and the RingtoneManager type, and reports
     * through the RINGTONE_SET or ERROR broadcast that SetRingtoneReceiver is registered for.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        Intent intent;
        AudioItem item;

        // See if external storage is present
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Is there a playlist?
            if (playlist != null)
            {
                item = null;

                // Do we have an item at the requested index?
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                // An index outside the playlist leaves item null and ends in the
                // could-not-get-item message.
                if (item != null)
                {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type.
                    if (!item.type.isLiveStream())
                    {
                        // Notification and alarm sounds are allowed without telephony; only
                        // TYPE_RINGTONE needs hasTelephony to be true.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // Start the service to set the ringtone
                            intent = new Intent(this, SetRingtoneService.class);
                            // The item travels as an extra together with the folder, which the
                            // service needs to locate the track file.
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else
                    {
                        // getTypeName supplies the sound type's display name for the message; it
                        // throws for types other than the three RingtoneManager ones.
                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks up the total-time view on first use and sets its text only if the view exists.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays the track at index through the service. The playlist cursor moves first and the item
     * is read from the adapter; only when both item and service exist is the playlist handed to
     * the service with autoplay off and a play intent carrying TRACK_INDEX started. When
     * audioService is null the method only moves the cursor. recyclerView must exist.
     */
    private void playTrack(int index)
    {
        Intent intent;

        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            // Handing the playlist over before the play intent makes the service play this list
            // even if it held another one.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Autoplay off keeps the service from starting a track on its own after this explicit
            // request.
            audioService.setAutoplay(false);

            // Start the service to play the track
            intent = new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
            // The index tells the service which track of the playlist set above to start.
            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset the view and bind to the service if necessary
            titleView = null;
            // bindRequested is set before bindService so onStop unbinds even if the connection
            // never completes; onServiceConnected then refreshes the controls. When already bound
            // they are refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;

                // The play intent is reused for binding, so it names the same service class.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }

            // Otherwise refresh the player UI
            else
            {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display
     * strings; any other type throws IllegalArgumentException, so callers must pass one of those
     * three.
     */
    private String getTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * statusText is updated before the view check, so the saved title and the no_track comparisons
     * still reflect the text even when the title view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        // A view cleared by onStop or playTrack is looked up again here.
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * built from the same path, the saved shuffle and repeat modes and the class name as id is
     * registered with the manager first; the EXPAND request then names the four resource arrays,
     * the JSON file and SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED, and the
     * refresh animation started here stops on that broadcast or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260632.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio260632_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio260632/playlist_741929_702704_260632";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        // The class name is also the id of the playlist onCreate builds from resources, so both
        // ways produce the same id.
        expander.id = getClass().getName();

        // The playlist is registered with the manager before the EXPAND request is sent.
        Audio260632_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILES_RES_ID",
                                    R.array.Audio260632_track_files);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TITLES_RES_ID",
                                    R.array.Audio260632_track_titles);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    R.array.Audio260632_track_descriptions);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    R.array.Audio260632_track_types);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME",
                                    "Audio260632_playlist.json");
        // With this flag the expanded result is written to the JSON file, so the next onCreate can
        // load it instead of expanding again.
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    true);
        startService(intent);

        // startRefreshAnimation either expands the refresh action now or, before the menu exists,
        // records that it should.
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list and runs any pending autoplay. The first call
     * creates the adapter, later calls only swap its playlist, and the list scrolls to the row
     * saved under "listIndex". With a service and a playlist, autoPlayIndex wins over
     * autoPlayPending, and either plays only when the service is stopped or is paused on another
     * playlist. For example, autoPlayIndex 3 with the service paused on this same playlist plays
     * nothing and still resets the index to -1.
     */
    private void refreshList()
    {
        // If there is no recycler view, we're done
        if (recyclerView == null)
            return;

        // Either initialize the view adapter or update it
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times: as context, as item-click listener and as
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                                        this,
                                        this,
                                        this,
                                        playlist,
                                        R.layout.audio_list_row_audio260632));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is the activity's own file, separate from getPrefs, which holds the
        // shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // 0 is the default, so a first start shows the top of the list.
            int index = prefs.getInt("listIndex", 0);

            // Scroll to the position saved by onPause()
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                // Are we playing this playlist?
                boolean currentIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // Play the track requested via the AutoPlayTrack intent extra
                // if the player is stopped, or paused on another playlist
                if (audioService.isStopped() ||
                    audioService.isPaused() && !currentIsPlaying)
                {
                    // playTrack moves the cursor and, with the service present here, starts
                    // playback of that row.
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            }
            else
            {
                // Nothing was requested, so the method returns here and leaves autoPlayPending as
                // it is.
                if (!autoPlayPending)
                    return;

                // Are we playing this playlist?
                boolean currentIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // Same condition as for autoPlayIndex: track 0 starts only if the service is
                // stopped or paused on another playlist.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !currentIsPlaying)
                {
                    // Start playing the first track right away
                    playTrack(0);
                }
            }

            // Clear the autoplay pending flag
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; its name is fixed, so every
     * reader of that name sees the same modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.prirolio.kpop.kpopringtonesoffline.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. Enum.valueOf returns a constant or throws, so the
     * fallback chain below (playlist, then service, then OFF) runs only when getPrefs returns
     * null; a stored name that is no longer a constant throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // The default is the name of OFF, so a missing key yields OFF.
            String saved = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(saved);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE with SEQUENTIAL as default; the playlist-then-service fallback
     * runs only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String saved = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under "listIndex", together with the playlist's player
     * state name and current index. onPause and the refresh action call it so refreshList can
     * scroll back after recreation or expansion.
     */
    private void saveListPosition()
    {
        // Save the current list position in shared preferences
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is fully visible the position is stored as 0, the top of the list.
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    // The row index is written even without a playlist; the playlist keys are
                    // added only when one exists.
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        // The current index can be -1 when no track is selected, and is stored as
                        // such.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when a service and a playlist exist and the service's playlist is the same playlist as
     * the activity's. The player state is not checked, so a paused or stopped service holding this
     * playlist also gives true.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean playingPlaylist = audioService != null && playlist != null;

        if (playingPlaylist)
            playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        return playingPlaylist;
    }

    /**
     * Below API 23 the answer is true; from API 23 it comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Settings.System.canWrite exists only from API 23, so older releases skip the call.
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * A null TelephonyManager counts as telephony present; otherwise any phone type other than
     * PHONE_TYPE_NONE does. A device reporting PHONE_TYPE_NONE gets no ringtone entry in the
     * context menu and a message if a ringtone is requested.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = false;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // The null case gives true, so ringtone setting stays offered when the phone type cannot
        // be read.
        if (telephony == null)
            hasTelephony = true;
        else
            hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    /**
     * With a refresh item, its action view is expanded now and the flag stays false; without one,
     * refreshAnimating is set so onCreateOptionsMenu starts the animation once the item exists.
     * expandPlaylist called from onRestart before the menu is built, for example, leaves
     * refreshAnimating true.
     */
    private void startRefreshAnimation()
    {
        boolean animate = true;

        if (refreshItem != null)
        {
            // The compat helper expands the action view on every supported API level.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            animate = false;
        }

        refreshAnimating = animate;
    }

    /**
     * Collapses the action view if the item exists and always clears the flag, so a later menu
     * rebuild does not start the animation again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    /**
     * Brings the controls in line with the service. While the service holds this playlist, the
     * seek bar is enabled, its max set to the duration, the title filled only when empty or
     * showing no_track, the labels set, polling started while playing, and a listener installed
     * that seeks on user drags. Otherwise the bar is disabled and reset, play shows, both labels
     * read "0:00", the title becomes no_track, blinking stops and the list is redrawn. Without a
     * seek bar in the layout nothing changes.
     */
    private void refreshPlayerUi()
    {
        // Get the SeekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // If we have a seek bar
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                // Enable the seek bar
                seekBar.setEnabled(true);

                // See if a track is loaded
                if (audioService.hasTrack())
                {
                    // The maximum is set before the progress so the position falls within range.
                    seekBar.setMax(audioService.getDuration());

                    // Preserve the current title
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        // A title already showing an error or status text is kept; only a missing
                        // view, a null status or the no_track text is replaced by the service's
                        // now-playing text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    // -1 means the service reports no position, and the bar and label go back to
                    // the start.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown, shown as "0:00".
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // Start the seek bar updater
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Listen for seek bar events
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act; progress set from code, such as by the polling
                        // runnable, does not seek.
                        if (fromUser && audioService != null)
                        {
                            // The player seeks only while it still holds this playlist, but the
                            // time label follows the drag either way.
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Update the play button (show the play button and hide the
                // pause button if we are not playing)
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // Reset the seek bar
                seekBar.setEnabled(false);
                // Disabled and zeroed, the bar cannot send seeks for a playlist the service does
                // not hold.
                seekBar.setProgress(0);

                // Show the play button and hide the pause button
                updatePlayButtons(false);

                // Clear the time labels
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Update the title view
                setTrackTitle(getString(R.string.no_track));

                //Stop blinking
                stopBlinking();

                // Reset the track item background
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the activity's playlist with the manager and then sends SAVE for the JSON file, so
     * the manager writes this list including its modes; the result comes back as PLAYLIST_SAVED.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260632.PlaylistManager.action.SAVE",
                                    null,
                                    this,
                                    Audio260632_PlaylistManager.class);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME",
                                    "Audio260632_playlist.json");
        // The playlist is registered before the SAVE request is sent.
        Audio260632_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Blinking is stopped only once the time view is known, and the view is then made visible
     * because the blinker may have left it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            // Without this the label could stay invisible after a pause ends.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hand the new playlist to the audio service, keeping its current track
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while keeping its current track and player state. If
        // the service holds no playlist, the new one is handed over directly. If the service's
        // list differs from the activity's but is the same playlist, the service's index is kept
        // when the item there is still its current item; otherwise the current item is searched in
        // the new list by item and then by URI. A service playing a different playlist is left
        // alone. For example, index -1 with a current item whose URI sits at position 2 of the new
        // list and no match by item gives 2.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Both callers pass the playlist field itself, so this compares the service's list
                // with the new one.
                if (!servicePlaylist.equalsPlaylist(playlist))
                {
                    // Leave the service alone if it plays another playlist
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's own position is tried first.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // -1 or an item at that index that no longer is the current item means the
                    // index cannot be trusted.
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // Item identity is tried before the URI, so a URI match only counts
                            // when the item itself is not found.
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }

                    // Preserve the current track
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // Preserve the current player state
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex 0 matches what playTrack, onClick and onServiceConnected set when handing
            // over a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // ------------------------------------------------------------------------
    // Protected/private methods
    // ------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Which shuffle mode is active?
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);

        // Checks the submenu entries that match the saved modes each time the menu is shown:
        // shuffle_mode_off for SEQUENTIAL and shuffle_mode_on otherwise, and for repeat single,
        // all, or off for OFF and any other value.
        if (modeMenuItem != null)
        {
            SubMenu subMenu = modeMenuItem.getSubMenu();

            if (subMenu != null)
            {
                // The saved mode decides, not the playlist field, so the menu is right before any
                // playlist exists.
                boolean playSequential = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                int itemId = playSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(itemId);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);

        if (modeMenuItem != null)
        {
            SubMenu subMenu = modeMenuItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                MenuItem modeItem = null;
                int itemId = R.id.repeat_mode_off;

                // repeat_mode_off is preset, so only ONE_TRACK and ALL_TRACKS change the entry.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                modeItem = subMenu.findItem(itemId);

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        // The base class still processes the menu after the checks.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Audio260632_activity_title);
    }

    /**
     * Builds the screen and decides where the playlist comes from. After inflating the controls
     * and wiring their clicks to onClick, it restores track-info, title and refresh state from the
     * bundle and reads the AutoPlayTrack extra. If the manager is idle, an expandable playlist is
     * requested from file and shown when its broadcast arrives, while a fixed one is built from
     * resources and shown at once; if the manager is busy, the activity waits for its broadcast
     * and only restarts the refresh animation. Binding to the service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize the local broadcast manager so we can communicate
        // with the audio service
        localBroadcast = LocalBroadcastManager.getInstance(this);

        boolean showedTrackInfo = false;
        boolean gettingTrackInfo = false;

        setToolbarTitle(R.string.Audio260632_activity_title);

        // Inflate the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControls.inflate();

            // If inflation returns nothing, the stub is hidden so no empty space remains.
            if (inflatedView == null)
                musicControls.setVisibility(View.GONE);
        }

        // Hook up the play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Hook up the prev button
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        // Hook up the next button
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        // Hook up the shuffle indicator
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        // Hook up the repeat indicator
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Use the RecyclerView widget
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // This setting improves performance if changes in content do not
        // change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // recyclerView is used without null checks in several methods, so the layout must contain
        // R.id.recycler.
        recyclerView.setLayoutManager(layoutManager);

        // Make sure we have the app name resource
        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameResId(this);

        // Restore the instance state, if any
        if (savedInstanceState != null)
        {
            // Are we showing the track info dialog?
            showedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // showingTrackInfo is restored so onPrepareDialog fills the info dialog when it is
            // shown again after recreation.
            showingTrackInfo = showedTrackInfo;

            // The URL comes back under the same key onSaveInstanceState writes.
            lastUrl = savedInstanceState.getString("LastBad7Html");

            // Get the metadata task state
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a retrieval was running when state was saved; gettingTrackInfo
            // then makes the playlist load below use a maximum age of 0.
            if (trackInfoItem != null)
                gettingTrackInfo = true;

            // Get track info text and the scroll position
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            // A pending animation is replayed by onCreateOptionsMenu once the refresh item exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            // expandable is restored here because the busy-manager branch below recomputes it only
            // on a first start.
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // See if we were asked to play a particular track
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 is not started automatically on creation; only an AutoPlayTrack index leads to
        // playback.
        autoPlayPending = false;

        // See if the playlist state is already being handled
        if (!Audio260632_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The track type and file arrays decide whether the playlist needs expansion by the
            // manager.
            expandable = Playlist.isExpandable(this,
                                                    R.array.Audio260632_track_types,
                                                    R.array.Audio260632_track_files);
            if (expandable)
            {
                // Show the refresh action if the playlist can be expanded
                refreshNeeded = true;

                // Load the playlist from a file. Playlist files older than a
                // day are reloaded; if the track info dialog or its retrieval
                // was active, any saved playlist is considered too old.
                loadPlaylist(!showedTrackInfo && !gettingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS :
                        0L);
            }
            else
            {
                // No autoloading needed, so build the hard-coded playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path as in expandPlaylist, so both ways describe one playlist.
                expander.path = "Audio260632/playlist_741929_702704_260632";
                // Track files, titles, descriptions and types come from four parallel resource
                // arrays.
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                                    R.array.Audio260632_track_files,
                                    R.array.Audio260632_track_titles,
                                    R.array.Audio260632_track_descriptions,
                                    R.array.Audio260632_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getSavedShuffleMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.id = getClass().getName();
                // The playlist exists before the service connects, so refreshList finds no service
                // for autoplay and onServiceConnected checks autoPlayIndex again.
                playlist = tracks.build();

                // Display the tracks in the list
                refreshList();
            }
        }
        else
        {
            // See if this is the initial state restore
            if (savedInstanceState == null)
            {
                // Show the refresh action if the playlist is expandable
                refreshNeeded = expandable = Playlist.isExpandable(this,
                                                   R.array.Audio260632_track_types,
                                                   R.array.Audio260632_track_files);
            }

            // If the playlist is being expanded, start the progress indicator
            if (Audio260632_PlaylistManager.isExpanding(this))
            {
                // An expansion still running from before recreation gets its progress indicator
                // back; PLAYLIST_EXPANDED stops it.
                startRefreshAnimation();
            }
        }

        // Set the volume control stream to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // rotation stays -1 when the window manager returns no display.
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyTheme use theme colors; onToolbarSwatchReady calls it again with the real
        // tint.
        applyTheme(-1);
    }

    /**
     * Reads the player type, binds the audio service unless a bind is pending or done, registers
     * the three local receivers and refreshes the controls. Binding completes asynchronously, so
     * this refresh may run before audioService is set, and onServiceConnected refreshes again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The type is read on each start, so a change made elsewhere applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if necessary
        if (!serviceBound && !bindRequested)
        {
            // Set before bindService so a second onStart before the connection does not bind
            // again.
            bindRequested = true;

            Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // PLAYER_TYPE 0 is also what the play intents in onClick and in download-and-play
            // send.
            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Create broadcast receivers
        if (audioReceiver == null)
        {
            // Create a filter by which you will receive notifications of state changes
            IntentFilter filter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.broadcast.STATE_CHANGED");

            // Add the other player actions
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.TRACK_CHANGED");
            // All five actions go to AudioServiceReceiver, which ignores them unless the service
            // holds this playlist.
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.broadcast.ERROR");

            // Add a category
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            audioReceiver = new Audio260632.AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            // Create a filter by which you will receive ringtone notifications
            IntentFilter filter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_SET");

            // Add an error status
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.ERROR");

            // Add a category
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            ringtoneReceiver = new Audio260632.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Create a filter by which you will receive playlist notifications
            IntentFilter filter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.Audio260632.PlaylistManager.broadcast.PLAYLIST_LOADED");

            // Add the other playlist actions
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            // These actions carry the same Audio260632.PlaylistManager prefix as the LOAD, EXPAND
            // and SAVE requests this activity sends.
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260632.PlaylistManager.broadcast.ERROR");

            // Add a category
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            playlistReceiver = new Audio260632.PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // Runs even before the connection, so the controls show a reset state until
        // onServiceConnected refreshes them.
        refreshPlayerUi();
    }

    /**
     * Saves the list position on every pause so a later refreshList can scroll back, and clears
     * retaining.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPosition();
        // retaining is set again only if a configuration change follows.
        retaining = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * On return from the background an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED re-expands from resources, SAVED reloads the file with a one-day
     * maximum age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload the playlist if it is expandable
        if (expandable)
        {
            // The banner is refreshed only for expandable playlists, together with the reload.
            AdManager.refresh();

            PlaylistStatus status = Audio260632_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves track-info, title, refresh and playlist state for onCreate to restore. The scroll
     * offset is written only while the info dialog shows and its view exists; otherwise onCreate
     * reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the metadata task state in case we are killed
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        // Save the current URL
        outState.putString("LastBad7Html", lastUrl);

        // Save the dialog state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                // The field is updated too, so a dialog prepared before recreation keeps the same
                // offset.
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Save the refresh action state
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        // Restored in onCreate because the busy-manager path does not recompute it after a
        // restore.
        outState.putBoolean("PlaylistIsExpandable", expandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding, the cache task is cancelled, the service is unbound when bound
     * or merely requested, the receivers are unregistered, and the title and seek bar references
     * are dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A busy manager gets no overlapping request; an expansion already saves through
        // SAVE_AFTER_EXPANDING.
        if (expandable &&
            !Audio260632_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested also counts, so a connection that has not completed yet is released too.
        if (serviceBound || bindRequested)
        {
            // Disconnect from the audio service
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Clean up the receivers
        if (audioReceiver != null)
        {
            // Unregistering while stopped means broadcasts sent meanwhile are missed; onStart
            // re-registers and refreshPlayerUi catches up.
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes setTrackTitle and refreshPlayerUi look the views up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any track-info retrieval and clears its item before the base class runs, and drops
     * the service reference; the binding itself is released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Inflates the options menu, keeps share as an always-visible icon when shareMenuEnabled and
     * removes it otherwise, keeps the refresh action only when refreshNeeded, and then hands over
     * to the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item;

            item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // When the refresh item is kept, an animation requested earlier through refreshAnimating
        // starts on it now; otherwise the item is removed and refreshItem cleared, so the
        // animation methods rely on the flag alone.
        if (refreshNeeded)
        {
            // Find the refresh action
            refreshItem = menu.findItem(R.id.refresh);

            // Are we animating the icon?
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base overload receives the inflater and menu already prepared here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that set handled return true and the rest go to the base class. The shuffle entries
     * change the mode but leave handled false, so the base class also sees them and its answer is
     * returned; the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled= false;
        Intent intent;

        switch (item.getItemId())
        {
            // This entry always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The position is saved before expanding so refreshList can scroll back when
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text priority: the service's now-playing text (unless it is no_track) in
            // listening_to, plus the current item's URI when shareable; else the playlist's
            // current item through getListeningText; else listening_to with the app name. A
            // service playing "Song" without a shareable URI, for example, shares listening_to
            // applied to "Song".
            case R.id.share:
                String listeningTo = "";

                // Are we playing a track?
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, title);

                    // The URI is appended even when the title text was empty or no_track, and then
                    // stands alone.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUrl())
                    {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used only when the service has no track, which includes the case of no bound
                    // service.
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }

                // Fall back to a generic text if not playing anything
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // Sends the service's stop action; the entry counts as handled even without a service.
            case R.id.stop:
                if (audioService != null)
                {
                    intent =   new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                // Without a service nothing happens, yet the item is still reported as handled.
                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
        {
            // Unhandled items, shuffle included, return whatever the base class answers.
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    /**
     * Request code for the write-settings screen, checked in onActivityResult; the two dialog ids
     * select the managed dialogs in onCreateDialog and onPrepareDialog.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Continues a sound request after the write-settings screen: if the permission is now granted
     * and both pending values are set, setWithPermission goes on to the storage permission;
     * otherwise the request is dropped. The base class is called afterwards in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The screen's result code is not used; only the current canWrite state decides.
        if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS)
        {
            // was the permission granted?
            if (canWriteSettings())
            {
                // Yes
                if (pendingType != -1 && pendingIndex != -1)
                    setWithPermission(pendingType, pendingIndex);
            }
            else
            {
                // No
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the controls bar. Play hands the activity's playlist to the service and plays its
     * current index, or 0 without a playlist. Previous and next go to the service only while it
     * holds this playlist; otherwise they move the activity's own cursor and redraw the list. The
     * shuffle indicator toggles the saved mode, and the repeat indicator cycles OFF to ONE_TRACK
     * to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view != null)
        {
            switch (view.getId())
            {
                // The controls bar play button was clicked
                case R.id.play:
                    // Without a bound service the play button does nothing.
                    if (audioService != null)
                    {
                        // Handing the playlist over before starting makes the service play this
                        // list even if it held another.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                        // The index is the playlist's current row, so play resumes from the row
                        // previous and next selected.
                        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX",
                                            playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE",
                                            0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // The controls bar pause button was clicked
                case R.id.pause:
                    if (audioService != null)
                    {
                        intent =   new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                        startService(intent);
                    }

                    break;

                // The controls bar stop button was clicked
                case R.id.stop:

                    if (audioService != null)
                    {
                        intent =   new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                        startService(intent);
                    }

                    break;

                // The controls bar previous button was clicked
                case R.id.prev:
                    // A true result also guarantees audioService is non-null here.
                    if (isCurrentPlaylistPlaying())
                    {
                        intent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // Without the service holding this playlist, previous and next only change
                        // the current row; nothing plays.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // The controls bar next button was clicked
                case R.id.next:
                    if (isCurrentPlaylistPlaying())
                    {
                        intent = new Intent(audioService.getNextAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // MANUAL tells the playlist the step came from the user rather than from a
                        // finished track.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The saved mode, not the playlist field, decides the toggle, so it works
                    // before any playlist exists.
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getSavedRepeatMode();

                    // Saved OFF becomes ONE_TRACK with the repeating_current_song toast, ONE_TRACK
                    // becomes ALL_TRACKS, and ALL_TRACKS becomes OFF.
                    switch (mode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Builds the two managed dialogs. The progress dialog is indeterminate and cancelable, and
     * cancelling it stops the retrieval and removes the dialog. The track info dialog wraps the
     * inflated audio_track_info view, and both its OK button and a cancel clear showingTrackInfo
     * so the dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO_PROGRESS:
                // Create the spinner dialog
                ProgressDialog prog = new ProgressDialog(this);

                prog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate because the tasks report no progress amount.
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog
                            // builds a new one and runs onPrepareDialog again.
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                // Return the progress dialog
                dialog = prog;
                break;

            // The view is created once per dialog instance and kept in trackInfoView for
            // onPrepareDialog and onSaveInstanceState.
            case DIALOG_TRACK_INFO:
                // Inflate the track info view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Create and return the dialog
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface di, int which)
                                    {
                                        // Clearing the flag keeps onSaveInstanceState from
                                        // recording the dialog as showing.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface di)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the progress dialog it starts the retrieval for trackInfoItem:
     * a live stream with a new URL downloads stream metadata, a live stream with an unchanged URL
     * shows the info without metadata, an asset is read through its file descriptor, and any other
     * item through its URI. Without an item an error runnable is posted. For the info dialog it
     * fills each section from the track fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO_PROGRESS:
                // The context menu sets trackInfoItem before showDialog, and a restore can bring
                // it back as well.
                if (trackInfoItem != null)
                {
                    AudioItem item = trackInfoItem;

                    // Live streams have no file to read, so only remote metadata can describe
                    // them.
                    if (item.type.isLiveStream())
                    {
                        // See if the URL has changed since the last time
                        // we showed track info
                        if (isNewUrl(item.uri))
                        {
                            trackInfoItem = item;

                            // Download the stream metadata
                            Audio260632DownloadCallback callback = new Audio260632DownloadCallback(this, item);
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            // Kept so cancelling the progress dialog, resetTrackInfo or onDestroy
                            // can cancel it.
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            // Show the info without stream metadata
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;

                        // Otherwise, extract the information from the file
                        Audio260632TrackInfoCallback cb = new Audio260632TrackInfoCallback(this, item);

                        // Assets are opened through the AssetManager, other items by URI.
                        if (item.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(cb);
                            trackInfoTask = task;

                            try
                            {
                                String file = item.uri;
                                // A non-empty playlist folder is prefixed to the asset name:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder))
                                    file = folder + "/" + file;

                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the catch below.
                                task.execute(getAssets().openFd(file));
                            }
                            catch (IOException e)
                            {
                                // On failure the retrieval state is cleared and a runnable for
                                // this item is posted to the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                    handler.post(new Audio260632TrackInfoRunnable(this, item));
                            }
                        }
                        else
                        {
                            FileTrackInfoTask task = new FileTrackInfoTask(cb);
                            trackInfoTask = task;

                            // The URI is handed to the task, which reads the file off the main
                            // thread.
                            task.execute(item.uri);
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Audio260632ErrorRunnable(this));
                break;

            case DIALOG_TRACK_INFO:
                // Show the track info
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;

                    // The title falls back to track_has_no_title when the text is null or empty.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String text = getString(R.string.track_has_no_title);

                        if (trackTitle != null && trackTitle.length() > 0)
                            text = trackTitle;

                        textView.setText(text);
                    }

                    // Artist, album, year, statistics and description follow one pattern: heading,
                    // divider line and text are shown together when the text is non-empty and
                    // hidden together otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores the scroll offset, since it is the
                    // part that can be long.
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view has been laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is applied in a posted runnable so it runs after the
                                // scroll view has been laid out; scrollY holds the saved offset or
                                // 0.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * After the base class's handling, loads the banner into contentAdLayout as onCreate does.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load the content ad
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Completes a storage permission request whose code is the pending type. An empty grant array,
     * returned when the request is interrupted, counts as denied. On a grant, setRingtone runs
     * with pendingIndex; codes other than 1 to 3 go to the base class. The pending fields are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        boolean granted = false;
        boolean handled = true;

        // Codes 1, 2 and 3 match the types passed as request codes by setWithPermission.
        switch (requestCode)
        {
            case 1: // ringtone
                // Grant results are returned in a zero-length array
                // if the request was interrupted.
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;

                // pendingIndex is read here, before the clearing at the end of the method.
                if (granted)
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2: // notification sound
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted)
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3: // alarm sound
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted)
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                handled = false;
                break;
        }

        // Only codes this activity did not issue reach the base class.
        if (!handled)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared even for unhandled codes, which also drops any request still in flight.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Marks that the activity is retaining across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;

        // The base class decides what object is retained.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A color of -1 leaves the background alone; otherwise the music controls bar takes the
     * toolbar color. The tint always goes through applyTheme, where -1 falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tintColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            // Use the toolbar color as the music controls background
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyTheme(tintColor);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; any other tap plays that
     * row.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id is the track index, which
     * onContextItemSelected reads back. Group 6 is track info and needs a non-null item; group 1,
     * ringtone, also needs hasTelephony; groups 2 notification, 3 alarm and 4 share depend only on
     * their switches. Row 5's ringtone entry, for example, is group 1 with id 5.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // An invalid index or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                            index,
                            0,
                            R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without telephony the ringtone entry is not offered at all, matching the check in
            // setRingtone.
            if (ringtoneEnabled)
                if (hasTelephony())
                    menu.add(1,
                                index,
                                0,
                                R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
            menu.add(2,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3,
                            index,
                            0,
                            R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4,
                            index,
                            0,
                            R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 carries no track and goes to the base class. Groups 1 to 3 check
     * write-settings access first, then either continue through setWithPermission or send the user
     * to the settings screen. Groups not listed fall to the base class, and every listed group
     * returns true even when its checks make it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        AudioItem audioItem;
        int menuGroupId = item.getGroupId();
        Intent  intent = null;

        // -1 cannot be a track index, so such items belong to other menus.
        if (index == -1)
            return super.onContextItemSelected(item);

        // The group ids are the ones used by onCreateContextMenu and by any other code that adds
        // entries with these groups.
        switch (menuGroupId)
        {
            // Ringtone
            case 1:
                if (ringtoneEnabled)
                {
                    // Set the ringtone
                    if (canWriteSettings())
                    {
                        // With write access, only the storage permission remains to be checked.
                        setWithPermission(1, index);
                    }
                    else
                    {
                        // Without write access, the settings screen comes first and
                        // onActivityResult continues from there.
                        requestWriteSettings(1, index);
                    }
                }
                break;

            // Notification sound
            case 2:
                if (notificationEnabled)
                {
                    // Set the notification sound
                    if (canWriteSettings())
                    {
                        setWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            // Alarm sound
            case 3:
                if (alarmEnabled)
                {
                    // Set the alarm sound
                    if (canWriteSettings())
                    {
                        setWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            // Share
            case 4:
                // The share intent stays null on every error path, so nothing is started then.
                if (shareEnabled)
                {
                    // Share what we're listening to
                    if (playlist != null)
                    {
                        // Do we have an item at the requested index?
                        audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            // getListeningText always returns the formatted listening_to string,
                            // so the fallback below applies only if that formatting yields empty
                            // text.
                            String listeningTo = getListeningText(audioItem);

                            // Fall back to a generic text
                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                            // Start the share activity
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Track info
            case 6:
                // Storing the item before showDialog lets onPrepareDialog, which runs inside
                // showDialog, start the retrieval for it.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);

                    if (track != null)
                    {
                        track.type.isLiveStream();
                        trackInfoItem = track;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Play
            case 14:
            case 15:
                // Play entries behave like a tap on the row.
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Download and play
            case 11:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);

                    // Only downloadable items that are not live streams are downloaded; anything
                    // else is ignored silently.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code per PendingIntent keeps Android from reusing an
                        // earlier one whose intent differs only in extras, so each download
                        // carries its own play intent.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Build the intent that plays the track once it is downloaded
                        Intent playIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.audio.action.PLAY",
                                                        null,
                                                        this,
                                                        AudioService.class);
                        playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);

                        // The playlist id lets the receiver of the play intent match it to this
                        // playlist.
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_ID", currentPlaylist.id);

                        // The manager's action prefix travels along so the receiving side can
                        // address this playlist's manager.
                        playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio260632_PlaylistManager.getActionPrefix());

                        // A null or empty title is not sent.
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TITLE", title);

                        Intent loadIntent = Audio260632_PlaylistManager.createLoadIntent(this,
                                                                                        "Audio260632_playlist.json");
                        playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // Flags 0 means an existing PendingIntent with the same request code and
                        // intent would be returned unchanged; the fresh request code avoids that.
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                                requestCode,
                                                                                playIntent,
                                                                                0);

                        // A cache service bound here starts the download directly with the play
                        // intent; otherwise a DOWNLOAD intent with AUTOPLAY and the same
                        // PendingIntent goes to AudioCacheService.
                        if (pendingIntent != null)
                        {
                            // Download the track. If we have a cache service, it will start
                            // the track. Otherwise the autoplay intent will trigger track playback
                            if (cacheService != null)
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            else
                            {
                                // The application context is used, so the started service does not
                                // hold a reference to this activity.
                                intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", true);
                                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                    .show();
                    }
                }
                break;

            // Download only
            case 12:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Download the track
                        if (cacheService != null)
                            cacheService.download(audioItem.uri);
                        else
                        {
                            // The same DOWNLOAD action as above, but with AUTOPLAY false and no
                            // play intent.
                            intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancel the download
            case 13:
                // Cancelling needs a bound cache service. There is no intent fallback.
                if (playlist != null && cacheService != null)
                {
                    audioItem = playlist.getItem(index);

                    // A missing item at the index does nothing.
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Delete
            case 19:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        // Delete goes through the bound cache service or, without it, a DELETE
                        // intent carrying the item URI.
                        if (cacheService != null)
                            cacheService.deleteCache(audioItem.uri);
                        else
                        {
                            intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Pause
            case 16:
                // Pause acts only when the row is the current track of the playlist the service
                // holds; any other row does nothing.
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = false;

                    // See if this is the current track of the playing playlist
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        isCurrentTrack = playlist.isCurrentIndex(index);
                    // startIndex and autoplay are reset first so the service does not jump to
                    // another track after the pause.
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        intent =   new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = false;

                    // See if this is the current track of the playing playlist
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        isCurrentTrack = playlist.isCurrentIndex(index);
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        intent =   new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Reset the track position
            case 18:
                // For the current track of the service's playlist the player seeks to 0 and any
                // cached progress is zeroed; for another row only the cached progress is zeroed,
                // which needs a bound cache service. The list is redrawn whenever something
                // changed.
                if (audioService != null && playlist != null)
                {
                    // changed starts as "this is the current track" and is also set when only the
                    // cache was reset.
                    boolean changed = false;

                    // See if this is the current track of the playing playlist
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        changed = playlist.isCurrentIndex(index);

                    if (changed)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        // Seeking to 0 restarts the current track without stopping it.
                        audioService.seekTo(0);

                        // Reset the track position in the cached item, if any
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                    }
                    else if (cacheService != null)
                    {
                        // Other rows keep their progress only in the cache, so that is the only
                        // place to reset it.
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    // Update the UI if the position changed
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service holds this
     * activity's playlist; otherwise every broadcast is ignored. Stopped resets the bar, time and
     * buttons and clears a title other than no_track; Preparing shows the now-playing text and
     * pause; Playing refreshes the whole player UI; Paused shows play and starts blinking. Every
     * state change redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String stateTag;
            String action = intent.getAction();
            // Checked once per broadcast, so a service that switched playlists stops updating this
            // screen.
            final boolean playingPlaylist = isCurrentPlaylistPlaying();

            // If we're no longer playing this playlist, bail out
            if (!playingPlaylist)
                return;

            // The STATE extra names the new player state.
            if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.STATE_CHANGED".equals(action))
            {
                stateTag = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.STATE");
                intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlayerState name; Enum.valueOf throws for a null or
                // unknown value.
                switch (AudioService.PlayerState.valueOf(stateTag))
                {
                    case Stopped:
                    {
                        // Reset the time controls
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        // The seek bar may have been cleared by onStop, hence the fresh lookup
                        // above.
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        // The total time label is left as it was.
                        setCurrentTime("0:00");

                        // Update the play button
                        updatePlayButtons(false);

                        //Stop blinking
                        stopBlinking();

                        // Clear the title view unless it shows that there is no track
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            // Stopping keeps a no_track title but clears other text.
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Pause shows during preparation so the user can stop a slow start.
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // refreshPlayerUi also restarts the once-a-second polling.
                        refreshPlayerUi();

                        // Update the play button
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn so their state marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The extra defaults to 0 when missing; the polling runnable is not involved.
                    int seekPosition = intent.getIntExtra("com.prirolio.kpop.kpopringtonesoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.NOW_PLAYING_TEXT");

                // Empty or null text shows no_track; with the service stopped and statusText
                // holding a status message, incoming text is blanked instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // Don't show the text while stopped with a status message
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                    nowPlayingText = getString(R.string.no_track);

                // Both cases end here, so statusText always follows the broadcast.
                setTrackTitle(nowPlayingText);
            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.broadcast.ERROR".equals(action))
            {
                // Retrieve the error message from the intent
                String message = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.ERROR_MESSAGE");

                // Display error
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.prirolio.kpop.kpopringtonesoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * with the saved modes, sync it with the service, redraw the list and indicators, and hand it
     * to the service again if the service had no playlist or the same one before the swap; LOADED
     * also saves and refreshes the controls, and EXPANDED stops the refresh animation. NOT_LOADED
     * starts an expansion, and an ERROR with status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The manager keeps the loaded playlist itself; the broadcast only signals that it is
            // ready.
            if ("com.prirolio.kpop.kpopringtonesoffline.Audio260632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // active is judged against the old playlist, before the swap below.
                boolean active = true;

                // See if the service is still using the current playlist
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    active = false;

                // Get the saved repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Get the loaded playlist
                Playlist loaded = Audio260632_PlaylistManager.getCurrentPlaylist();

                // A null playlist leaves everything as it was.
                if (loaded != null)
                {
                    // Preserve the shuffle and repeat modes
                    playlist = loaded;
                    // The saved modes overwrite whatever the file held, so the preferences decide
                    // the modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing after the modes are set passes the final playlist to the service.
                    syncWithServicePlaylist(playlist);

                    // Redraw the list and the repeat/shuffle indicators
                    refreshList();
                    // The indicators follow the saved modes, the same values just set on the
                    // playlist.
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Request a playlist save
                    savePlaylistFile();

                    // See if we're still an active client
                    if (active)
                    {
                        // active being true also guarantees audioService is non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh the track list and player controls
                    Audio260632.this.refreshPlayerUi();

                    // A service paused on this playlist brings back the blinking time after the
                    // reload.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No playlist found, so expand, save,
                // and load the expanded playlist
                expandPlaylist();
            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Judged against the old playlist, as for PLAYLIST_LOADED.
                boolean active = true;

                // See if the service is still using the current playlist
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    active = false;

                // Get the saved repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Get the expanded playlist
                Playlist loaded = Audio260632_PlaylistManager.getCurrentPlaylist();

                // With no expanded playlist the list stays as it was, but the animation still
                // stops below.
                if (loaded != null)
                {
                    // Preserve the shuffle and repeat modes
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Unlike the loaded case no save is sent here; the EXPAND request asked the
                    // manager to save.
                    syncWithServicePlaylist(playlist);

                    // Redraw the list and the repeat/shuffle indicators
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // See if we're still an active client
                    if (active)
                    {
                        audioService.setPlaylist(playlist);
                        // startIndex 0 as everywhere a playlist is handed to the service.
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh animation
                stopRefreshAnimation();
            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing
            }
            else if ("com.prirolio.kpop.kpopringtonesoffline.Audio260632.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra tells which operation failed.
                String statusTag = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.STATUS");
                if (statusTag != null)
                {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusTag);

                    switch (status)
                    {
                        // Load and save errors change nothing on screen.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connection, the service object is taken from the binder, the controls refreshed, and
     * blinking started if the service is paused on this playlist. If the service already holds a
     * non-empty playlist that is the same as the activity's, the activity adopts the service's
     * instance so both share one object; if it holds none or an empty one, the activity's list is
     * handed over; a different playlist is left alone. A pending autoplay then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Set before the refresh so later code sees the connection as established.
            Audio260632.this.serviceBound = true;

            // Refresh the track list and player controls
            Audio260632.this.refreshPlayerUi();

            // Blink the position while paused
            if (audioService != null && isCurrentPlaylistPlaying() &&
                audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // Before the playlist arrives from the manager nothing is adopted or handed over;
            // PlaylistManagerReceiver does that later.
            if (playlist != null && audioService != null)
            {
                // The service may still hold a playlist from an earlier session.
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds this same playlist, the activity adopts the
                // service's instance. Both then share one object, which is why setShuffleMode
                // checks hasSameOrder.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service playlist if it is the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        // Update the track list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter switches to the shared instance so rows show the service's
                        // order and cursor.
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // If there is no service playlist, use our playlist
                else
                {
                    // The service had nothing usable, so it receives the activity's list without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }

                // See if we need to auto select a track
                if (autoPlayIndex >= 0)
                {
                    // autoPlayIndex wins here, and playTrack runs without the stopped-or-paused
                    // check that refreshList makes.
                    playTrack(autoPlayIndex);

                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Track 0 starts only if nothing more specific was requested.
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // The indicators follow the saved modes once the service is known.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference and bindRequested its
            // value, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Reconciles the cache service's records with the playlist off the main thread and tells
     * onPostExecute whether to redraw. activity must be set before execute, since doInBackground
     * uses it without a check. For each cached item: a downloaded entry without its file, or any
     * while playbackAllowed is false, is unlocked; an entry with DOWNLOADED status is locked if
     * its file exists or reset to NONE; a queued entry is downloaded when allowed; a playing or
     * streaming entry that is not the current track becomes STOPPED; the current track's status
     * follows the player. Without a service only the file checks run.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio260632 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean cacheStateChanged = false;

            // Without a playlist or a bound cache service there is nothing to reconcile and false
            // is returned.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // playbackAllowed comes from ConnectivityChecker.isWifiConnected; when false every
                // downloaded entry is unlocked and every DOWNLOADED status reset.
                boolean playbackAllowed = ConnectivityChecker.isWifiConnected();
                // downloadAllowed decides whether queued entries are downloaded in this pass.
                boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();

                // With a service, the current track can be matched and play states updated.
                if (activity.audioService != null)
                {
                    // Only check the item if the current playlist is playing
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Get the current track if playing the playlist
                    AudioItem currentItem = playingPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    int size = activity.playlist.size();
                    int index;

                    // Synchronize the cache state in the playlist with the cache service
                    for (index = 0; index < size && !isCancelled(); ++index)
                    {
                        // See how this item is cached
                        AudioItem item = activity.playlist.getItem(index);
                        CacheItem cacheItem;
                        CacheItem.CacheStatus status;

                        if (item != null)
                        {
                            // Use the URL for all cache operations
                            String url = item.uri;

                            // Is this the current item?
                            boolean currentTrack = item.isSameAs(currentItem);

                            // Items the cache does not know are skipped except for the
                            // current-track update below.
                            if (activity.cacheService.isInCache(url))
                            {
                                // Get the cache item
                                cacheItem = activity.cacheService.getCacheItem(url);

                                // The downloaded flag marks an entry as locked to its file.
                                if (cacheItem.downloaded)
                                {
                                    // Does the downloaded file exist?
                                    if (!playbackAllowed ||
                                            activity.cacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())
                                    {
                                        // No, so unlock the item
                                        activity.cacheService.setDownloaded(url, false);
                                        // Each change sets the flag so onPostExecute redraws the
                                        // list.
                                        cacheStateChanged = true;
                                    }
                                }

                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // See if the downloaded file exists
                                    if (!playbackAllowed ||
                                            activity.cacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())
                                    {
                                        // No file, so reset the status
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    else if (activity.cacheService != null)
                                    {
                                        // Otherwise lock it down
                                        activity.cacheService.setDownloaded(url, true);
                                    }

                                    // A DOWNLOADED status always counts as a change, whichever way
                                    // it was resolved.
                                    cacheStateChanged = true;
                                }

                                // status is read from the entry fetched before the updates above,
                                // so changes made earlier in this pass are not seen.
                                status = cacheItem.status;

                                // See if the cache item is queued
                                if (!downloadAllowed || status != CacheItem.CacheStatus.QUEUED)
                                {
                                    // See if the cache item is in any of the play states
                                    if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING)
                                    {
                                        // See if we're playing a different track
                                        if (!playingPlaylist ||
                                            !currentTrack)
                                        {
                                            // Mark it stopped since it is no longer current
                                            activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                            cacheStateChanged = true;
                                        }
                                    }
                                }

                                // Otherwise download the queued track
                                else
                                {
                                    // Queued entries are downloaded only when downloads are
                                    // allowed and the item is downloadable and not a live stream;
                                    // with downloads disallowed a queued entry goes through the
                                    // play-state branch above and stays queued.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                            }

                            // Update the cache item of the current track
                            // from the player state
                            if (playingPlaylist && currentTrack)
                            {
                                // The current track's entry becomes STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped player leaves it
                                // unchanged.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    cacheStateChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    cacheStateChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service there is no current track, so only the downloaded files
                    // are checked.
                    int size = activity.playlist.size();
                    int index;

                    // Synchronize the cache state in the playlist with the cache service
                    for (index = 0; index < size && !isCancelled(); ++index)
                    {
                        // See how this item is cached
                        AudioItem item = activity.playlist.getItem(index);
                        CacheItem cacheItem;

                        if (item != null)
                        {
                            // Use the URL for all cache operations
                            String url = item.uri;

                            if (activity.cacheService.isInCache(url))
                            {
                                // Get the cache item
                                cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.downloaded)
                                {
                                    // Does the downloaded file exist?
                                    if (!playbackAllowed ||
                                            activity.cacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())
                                    {
                                        // No, so unlock the item
                                        activity.cacheService.setDownloaded(url, false);
                                        cacheStateChanged = true;
                                    }
                                }

                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // See if the downloaded file exists
                                    if (!playbackAllowed ||
                                            activity.cacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())
                                    {
                                        // No file, so reset the status
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    else if (activity.cacheService != null)
                                    {
                                        // Otherwise lock it down
                                        activity.cacheService.setDownloaded(url, true);
                                    }

                                    // As above, a DOWNLOADED status always counts as a change.
                                    cacheStateChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed into the Object result and cast back in onPostExecute.
            return cacheStateChanged;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean cacheChanged = (Boolean) result;

            // A cancelled task, an unchanged cache or a missing list view skips the redraw.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null)
            {
                // Refresh the track list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * On connection the cache service is given its current file and asked to load this activity's
     * cache index; on disconnect the bound flag and cacheController are cleared while cacheService
     * keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // The flag is set before the service is used below.
            Audio260632.this.cacheBound = true;

            // The current file is set before the load request names the index file to read.
            cacheService.setCurrentFile("audio_cache.dat");

            // Load the last-saved cache index from a file
            cacheService.requestLoad("Audio260632_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // cacheService is not cleared here, so code that checks it for null still sees the old
            // reference.
            cacheController = null;
        }
    };
}
