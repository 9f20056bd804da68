package com.prirolio.kpop.kpopringtonesoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.prirolio.kpop.kpopringtonesoffline.Playlist.AdvanceReason;
import com.prirolio.kpop.kpopringtonesoffline.Playlist.RepeatMode;
import com.prirolio.kpop.kpopringtonesoffline.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer (asset, file or url tracks). The screens bind to it
 * (action START) and drive it with started intents (PLAY with TRACK_INDEX, PAUSE, STOP, NEXT,
 * PREVIOUS); it tells them what it does through local broadcasts (STATE_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, ERROR). At the end of a track it moves on by the
 * playlist's repeat mode; while a track is loaded it keeps an ongoing notification that returns
 * to the screen the playlist belongs to.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.prirolio.kpop.kpopringtonesoffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist hand-over of the playlist managers. */
    private static AudioService running;

    /** The position (ms) the next prepared track starts at; the screens zero it at each hand-off. */
    public int startIndex;
    /** Whether a PLAY waiting for its playlist to load starts once the playlist arrives. */
    private boolean autoplay;
    private String pendingPlaylistId;
    private int pendingIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            onPlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for a playlist the service does not hold (the cache's autoplay intent) takes the one
     * a manager handed over, or asks that playlist's manager to load it and plays once it arrives.
     * Otherwise a PLAY of the paused or playing track resumes it (the notification's screen asks
     * for the current track) and any other index, or a track of another playlist handed over
     * meanwhile, starts that track; with
     * no current track (-1) the first one.
     */
    private void onPlay(Intent intent) {
        int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist handed = managerPlaylist;
        if (id != null && (playlist == null || !id.equals(playlist.id))
                && handed != null && id.equals(handed.id) && handed.size() > 0)
            playlist = handed;
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            pendingPlaylistId = id;
            pendingIndex = index;
            autoplay = true;
            try {
                if (load != null)
                    load.send();
            } catch (PendingIntent.CanceledException e) {
                autoplay = false;
                broadcastError(intent.getStringExtra(EXTRA_TITLE));
            }
            return;
        }
        if ((state == PlayerState.Paused || state == PlayerState.Playing) && playlist != null
                && index == playlist.getCurrentIndex() && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
        } else
            play(index);
    }

    private void play(int index) {
        release();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlayerState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else
                player.setDataSource(currentItem.uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
            setState(PlayerState.Stopped);
            broadcastError(currentItem.title);
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(PlayerState.Preparing);
    }

    private void pause() {
        if (state != PlayerState.Playing)
            return;
        player.pause();
        setState(PlayerState.Paused);
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startIndex > 0)
            mp.seekTo(startIndex);
        startIndex = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /** The playlist moves on by its repeat mode; with repeat off the player stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.next(AdvanceReason.TRACK_COMPLETED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        setState(PlayerState.Stopped);
        broadcastError(currentItem.title);
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
        if (newState == PlayerState.Stopped)
            stopForeground(true);
        else
            startForeground(NOTIFICATION_ID, buildNotification());
    }

    /** The ongoing notification; its intent opens the playlist's screen (the playlist id is its class name). */
    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        Intent intent = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true)
                .putExtra("AutoPlayTrack", playlist.getCurrentIndex());
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void broadcastError(String title) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title)));
    }

    /**
     * The playlist last handed over by a playlist manager (written on its worker thread).
     */
    static volatile Playlist managerPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        managerPlaylist = playlist;
        handOver(playlist);
    }

    /** The managers hand over the expanded playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        managerPlaylist = playlist;
        handOver(playlist);
    }

    /**
     * On the main thread, a PLAY waiting for this playlist starts, or a service holding the same
     * playlist takes the new instance, keeping its track.
     */
    private static void handOver(final Playlist handed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null)
                    running.adopt(handed);
            }
        });
    }

    private void adopt(Playlist loaded) {
        if (loaded == null || loaded.size() == 0)
            return;
        if (autoplay && loaded.id.equals(pendingPlaylistId)) {
            autoplay = false;
            playlist = loaded;
            play(pendingIndex);
        } else if (loaded.isSamePlaylist(playlist)) {
            int index = loaded.indexOf(currentItem);
            if (index != -1)
                loaded.setCurrentIndex(index);
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Whether a track is loaded, i.e. preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return hasTrack() && !currentItem.isAsset() && currentItem.type != AudioItem.TrackType.FILE;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    /** The current track's title, or its description when it has none. */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.description;
    }

    /** The position in ms, -1 while no track is ready. */
    public int getPosition() {
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 while no track is ready. */
    public int getDuration() {
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (state != PlayerState.Playing && state != PlayerState.Paused)
            return;
        player.seekTo(millis);
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
