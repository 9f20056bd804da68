/*
 * onCreate asks Audio260631_PlaylistManager to load the saved playlist file, and the receiver
 * registered in onStart handles the reply: PLAYLIST_NOT_LOADED starts an expansion from the track
 * arrays, while a loaded or expanded playlist is taken from the manager and put into the
 * RecyclerView adapter. A tap sets the playlist's current index and, when AudioService is bound
 * (from onStart to onStop), sends it a play intent. The context menu entry sets pendingTrack and
 * shows dialog 3, whose preparation starts a remote, asset or file lookup. The resulting trackInfo
 * fields survive recreation along with showingTrackInfo and lastBadHtml, and refreshTrackInfoViews
 * copies them into dialog 2.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The melodies screen: shows its playlist, loaded (or, the first time, expanded from its track
 * arrays) by Audio260631_PlaylistManager, plays a tapped track through AudioService and offers
 * the track info of a row from its context menu (dialog 3 while it is fetched, then dialog 2).
 */
public class Audio260631 extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {

    /**
     * Values for dialog 2's rows; showTrackInfo sets all six, and all are saved and restored
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stream URL whose remote lookup is skipped; isNewHtml compares against it, and it survives
     * recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show filled fields; its OK button and cancel clear it, and
     * onPrepareDialog(2) refills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info the next preparation of dialog 3 fetches; it is not saved, so it is null
     * after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup, kept so resetTrackInfo can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Content view of dialog 2; null until onCreateDialog(2) has run.
     */
    private View trackInfoView;
    /**
     * Non-null only while bound: set in onServiceConnected, cleared in onStop and
     * onServiceDisconnected.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    /**
     * Null until the manager broadcasts a loaded or expanded playlist; the tap, context menu and
     * play paths check for that.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity on the main thread, so posted runnables run there after the
     * current step returns.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls the setContentView hook, so the recycler view can be found right
        // after it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio260631_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The lookup itself is not kept: a restored dialog 3 has no pending track and closes with
        // the error toast.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }
        // The track arrays hold a folder, so the playlist comes from the manager: the saved file
        // if there is one, else PLAYLIST_NOT_LOADED and an expansion.
        startService(Audio260631_PlaylistManager.buildLoadIntent(this, "Audio260631_playlist.json"));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound on every start with player type 0; BIND_AUTO_CREATE creates the service if it is
        // not already running.
        Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.audio.action.START",
                null, this, AudioService.class);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PLAYER_TYPE", 0);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Accepts the three outcomes of the manager's load and expand requests, and only between
        // onStart and onStop.
        IntentFilter filter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        // An intent passes the filter only if each category it carries is in the filter, so this
        // lets broadcasts tagged DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // audioService is cleared here because onServiceDisconnected is not called for a normal
        // unbind.
        unbindService(serviceConnection);
        audioService = null;
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        // Dropped so the next onStart registers a fresh receiver.
        playlistManagerReceiver = null;
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops the pending track before teardown.
        resetTrackInfo();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same keys onCreate reads back; pendingTrack and pendingTask are left
        // out.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // The item id is the track position.
        if (playlist != null && playlist.isValidIndex(position)) {
            contextMenu.setHeaderTitle(playlist.getItem(position).title);
            // Group 6 marks the track info entry; onContextItemSelected checks that group before
            // reading the item id as a position.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items from other groups, a missing playlist or a position with no item all fall through
        // to the superclass.
        if (menuItem.getGroupId() == 6 && playlist != null) {
            AudioItem audioItem = playlist.getItem(menuItem.getItemId());
            if (audioItem != null) {
                // onPrepareDialog(3) starts the lookup for pendingTrack.
                pendingTrack = audioItem;
                // showDialog runs onCreateDialog(3) only when no dialog 3 is held, but
                // onPrepareDialog(3) on every call, so each request starts a new lookup.
                showDialog(3);
                return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    private void playTrack(int index) {
        // Without a playlist the index is not recorded; the adapter lookup below still decides
        // whether anything plays.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent unless the adapter yields an item at this index and the service is
        // bound.
        AudioItem audioItem = adapter == null ? null : adapter.getItem(index);
        if (audioItem != null && audioService != null) {
            // The playlist and settings go to the bound service directly, while the chosen
            // position travels in the intent as TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            // Action and class are taken from the bound service, so the intent reaches that same
            // service.
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TRACK_INDEX", index);
            startService(playIntent);
        }
    }

    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio260631_PlaylistManager.class);
        // The playlist manager expands the playlist in its static slot, so it is set before the
        // EXPAND intent is sent.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The asset path, the AUTOMATIC source and an id equal to this class's name describe the
        // list to build.
        expander.path = "Audio260631/playlist_741929_702704_260631";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.id = getClass().getName();
        Audio260631_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager gets the resource ids of the four track arrays; FILENAME is the same file
        // onCreate asks it to load, and SAVE_AFTER_EXPANDING is true.
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260631_track_files);
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260631_track_titles);
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260631_track_descriptions);
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260631_track_types);
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.FILENAME", "Audio260631_playlist.json");
        pmIntent.putExtra("com.prirolio.kpop.kpopringtonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
    }

    private void refreshPlaylistAdapter() {
        // The adapter is made once, for the first playlist, and every later playlist is swapped
        // into it with setPlaylist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this, playlist, R.layout.audio_list_row_audio260631));
        }
        else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml, so such a stream is not queried again.
     */
    private boolean isNewHtml(String fromUrl) {
        return (fromUrl != null && !fromUrl.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept so refreshTrackInfoViews can fill it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, the saved flag that gates refilling
                // in onPrepareDialog(2).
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
            case 3: {
                // Indeterminate, as the lookup reports no progress amount.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the lookup and removes
                        // dialog 3, so the next showDialog(3) builds it afresh.
                        resetTrackInfo();
                        removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Refilled on each showDialog(2) while the flag is set; showTrackInfo sets it just
                // before calling showDialog(2).
                if (showingTrackInfo) {
                    refreshTrackInfoViews();
                }
                break;
            }
            case 3: {
                // Preparing dialog 3 starts the info lookup for pendingTrack. With no pending
                // track, the dialog is removed on the next loop pass instead, with a toast.
                final AudioItem trackToGetInfoFor = pendingTrack;
                if (trackToGetInfoFor != null) {
                    // Live streams are checked first, then assets; any other track is treated as a
                    // file path held in uri.
                    if (trackToGetInfoFor.type.isLiveStream()) {
                        // A live stream is only queried remotely when its URL differs from
                        // lastBadHtml.
                        if (isNewHtml(trackToGetInfoFor.uri)) {
                            // The stream URL is the task's only argument; its callback holds this
                            // activity and the track.
                            RemoteMetadataTask task = new RemoteMetadataTask(new TrackDownloadCallback(this, trackToGetInfoFor));
                            pendingTask = task;
                            task.execute(trackToGetInfoFor.uri);
                        }
                        else {
                            // A known-bad URL skips the network: the dialog shows the item's title
                            // and description with an empty status.
                            showTrackInfo(trackToGetInfoFor, DownloadResult.empty());
                        }
                    }
                    else if (trackToGetInfoFor.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoLoadCallback(this, trackToGetInfoFor));
                        pendingTask = task;
                        try {
                            // Opened relative to the playlist folder: folder "f" and uri "a.mp3"
                            // give "f/a.mp3"; openFd throws an IOException for a missing asset or
                            // one stored compressed.
                            task.execute(getAssets().openFd(playlist.folder + "/" + trackToGetInfoFor.uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the pending state is cleared and the fallback is posted,
                            // so it runs after this preparation returns.
                            pendingTask = null;
                            pendingTrack = null;
                            handler.post(new TrackInfoFallbackTask(this, trackToGetInfoFor));
                        }
                    }
                    else {
                        FileTrackInfoTask task = new FileTrackInfoTask(new TrackInfoLoadCallback(this, trackToGetInfoFor));
                        pendingTask = task;
                        // The uri is passed to the file task as it is.
                        task.execute(trackToGetInfoFor.uri);
                    }
                }
                else {
                    handler.post(new TrackInfoErrorTask(this));
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Shows a stream's status (an empty result: none) in dialog 2. Posted, because it may be
     * called while dialog 3 is being prepared.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult info) {
        // The lookup has delivered its result, so nothing is left for resetTrackInfo to cancel.
        pendingTask = null;
        pendingTrack = null;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // removeDialog dismisses the progress dialog if it still shows and forgets it.
                removeDialog(3);
                String status;
                // Only the very instance returned by DownloadResult.empty() counts as "no data".
                if (info != null && info != DownloadResult.empty()) {
                    String lineSep = System.getProperty("line.separator");
                    // Title "Song" with stream title "Live" gives "Song", two line separators,
                    // then "Live"; an empty stream title gives just "Song".
                    trackInfoTitle = info.getStreamTitle().length() > 0 ? audioItem.title + lineSep + lineSep + info.getStreamTitle() : audioItem.title;
                    // A serverStatus of 0 reads as offline, any other value as online.
                    String metadataStatus = getString(info.serverStatus != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    // Five lines joined by the platform separator: status, current and unique
                    // listeners, peak, maximum, then bitrate.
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
                // Only the shoutcast row carries stream data; artist, album and year are blanked
                // so their rows hide.
                trackInfoShoutcast = status;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // Set before showDialog(2) so onPrepareDialog(2) refills the views from these
                // fields.
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /** Ends the pending lookup. */
    void resetTrackInfo() {
        // With nothing pending this only clears the fields, which are already null.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        pendingTask = null;
        pendingTrack = null;
    }

    /** Nothing to prepare: dialog 2 is built in onCreateDialog and filled by refreshTrackInfoViews. */
    void showTrackInfoDialogs() {
    }

    /** Puts the trackInfo fields into dialog 2's views, once the dialog has been built. */
    void refreshTrackInfoViews() {
        // Until onCreateDialog(2) has built the view there is nothing to fill.
        if (trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        // A null or empty title shows the track_has_no_title text instead.
        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    // Each optional field shows its heading, divider and text only when it has a non-empty value.
    private void showTrackInfoRow(int headingId, int lineId, int textId, String value) {
        // For example, year "" hides the year heading, divider and text, while "2009" shows all
        // three.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when hidden, so a hidden row keeps no stale value.
        text.setText(value);
        text.setVisibility(visibility);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirolio.kpop.kpopringtonesoffline.Audio260631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from resources instead.
                expandPlaylist();
            }
            else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the new playlist.
                Playlist loaded = Audio260631_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current list and adapter unchanged.
                if (loaded != null) {
                    playlist = loaded;
                    refreshPlaylistAdapter();
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The local binder hands over the service object through serviceRef, so playTrack
            // calls it directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Called only when the connection is lost unexpectedly; playTrack then sends nothing
            // until the next bind.
            audioService = null;
        }
    };
}
