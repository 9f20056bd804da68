/*
 * Keeps an in-memory index of cached audio files (an AudioCacheMap) for the currently selected
 * cache file, downloads audio URIs through FileDownloader, and saves or loads the index through
 * AudioCacheSaver and AudioCacheLoader. Callers reach it either by binding, through the
 * CacheController methods, or by start intents whose action onStartCommand dispatches. Results
 * come back as local broadcasts to four inner receivers. These update the live map, lower a
 * foreground download counter and re-broadcast AudioCache events to the rest of the app. A static
 * registry keyed by filename holds maps so they can be found by name, because the saver intent
 * carries only the filename.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController, so bound clients reach the same download, cancel, delete and lookup
 * logic that onStartCommand reaches through intents.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * URIs handed to FileDownloader whose result has not arrived yet. startDownload returns early
     * for a URI found here, so a repeated request does not start a second job. The set is created
     * on first add and set back to null whenever removals empty it, so every read must allow null.
     */
    private Set<String> queuedUrls;

    /**
     * Registry shared by every instance in the process, created lazily by putCacheMap.
     * ConcurrentHashMap rejects null keys and values, which is why both accessors filter out null
     * or empty names and why a null map means removal.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Registers map under filename, or drops the entry when map is null. A null or empty name is
     * ignored, so nothing is ever stored under an empty current filename.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or if nothing was ever registered. Callers such as
     * setCurrentCache treat null as the cue to create and load a fresh map.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                map = caches.get(filename);
            }
        }
        return map;
    }

    /**
     * Name of the cache file the live map belongs to. It starts empty, meaning no file has been
     * chosen yet, and setCurrentFile then switches with merge set.
     */
    private String currentFilename = "";
    /**
     * Filename with a save in flight, or empty. startSaver refuses a second save for the same name
     * until AudioCacheSaverReceiver clears this on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * The same guard for loads: loadCache skips a name equal to this. It is cleared when the
     * loader reports a cancel, a failure, or a finished plain load of the current file.
     */
    private String loadingFilename;
    /**
     * A name waiting to be loaded. After a save ends in any way, the saver receiver loads it and
     * empties this; loadCache also empties it when it starts that load directly.
     */
    private String pendingFilename = "";
    /**
     * Time of the last confirmed save and time of the last map change; hasChangedSinceSave
     * compares the two to decide whether a save is needed.
     */
    private long lastSavedMillis;
    private long lastChangeMillis;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of download jobs still holding the foreground notification. startDownload raises it;
     * the receivers lower it and clamp it at zero, and reaching zero triggers a save and
     * stopForeground.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Receives results of deletions the map performs itself and turns them into DELETED or ERROR
     * broadcasts, so these deletes report the same way as deleteCache.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Created at construction with mapListener, which is declared above and so is already set.
     * statusCallback is declared further down and is still null while this initializer runs, which
     * is why onCreate attaches it afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Starts a save of the live map under the current name only when a change was recorded after
     * the last confirmed save. It runs when the download counter reaches zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records in private preferences that a cache file has no usable data, under the key notfound_
     * plus the name; a name songs gives the key notfound_songs. requestLoad reads the same key and
     * will not ask for that file again. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. Because
     * the intent carries only the filename, the map is registered under that name before the
     * service starts. ContextCompat picks startForegroundService on API 26 and above and
     * startService below.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        boolean isSaving = filename != null && filename.equals(savingFilename);
        if (filename != null && filename.length() > 0 && map != null && !isSaving) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no registered map, a new empty map takes over and a load is started, and the merge flag
     * has no effect. With a registered map, its callbacks are pointed back at this service. If
     * merge is true and it is a different object, the previous live entries are merged into it
     * before it becomes live.
     */
    private void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusCallback = statusCallback;
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusCallback = statusCallback;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * True only when a change is strictly newer than the last confirmed save. A change at 1000
     * with a save at 900 is dirty, equal values are not, and both fields start at 0, so a fresh
     * service reports clean.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeMillis > lastSavedMillis;
    }

    /**
     * Builds the download notification once and reuses it, so progress updates only change text
     * and progress on the same builder. It posts to the audio_cache channel that onCreate creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the live map under the given name, which may differ from currentFilename when a
     * SAVE_CACHE intent names another file.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * ArraySet keeps one entry per URI, so adding a URI that is already queued changes nothing.
     */
    private void addQueued(String url) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(url);
    }

    /**
     * Sends a generic ERROR with an empty FILE extra and no message text, used when a load, save
     * or download fails without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.prirolio.kpop.kpopringtonesoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader unless the name is null, empty or already loading. The result
     * arrives at AudioCacheLoaderReceiver, which adopts a plain load only if the name is still
     * current.
     */
    final void loadCache(String filename) {
        boolean isLoading = filename != null && filename.equals(loadingFilename);
        if (filename != null && filename.length() > 0 && !isLoading) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Delegates to the live map; after onDestroy the map is null and these calls do nothing.
     */
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Announces a finished download to the app with the source URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prirolio.kpop.kpopringtonesoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns true when the URI is already queued, is already served from the cache, or has been
     * handed to FileDownloader. Returns false when there is no map, the URI is null or empty, or
     * ConnectivityChecker refuses the download. A cached entry whose file is missing from disk
     * falls through to a new download.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean allowOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without allowOverwrite, an existing cached file short-circuits the download: the
            // status becomes READY and ALREADY_IN_CACHE is broadcast with the stored path.
            if (!allowOverwrite && cacheMap.isInCache(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                boolean fileExists = (new File(path)).exists();
                if (fileExists) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.prirolio.kpop.kpopringtonesoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
            if (ConnectivityChecker.isDownloadAllowed()) {
                // The item is marked QUEUED and given a temporary path before the job starts, and
                // the TO_PATH extra is then read back from the map.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                // mkdirs creates any missing directories on the cache path and has no effect when
                // they already exist.
                cacheDir.mkdirs();
                String toPath = cacheMap.getTempPath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", autoplay);
                // The current cache filename and a timestamp travel with the job.
                // FileDownloaderReceiver reads the same filename extra from each result to tell
                // whether the result still belongs to the live map.
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE is always sent as false; allowOverwrite only decides whether the cache
                // shortcut above is skipped.
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.prirolio.kpop.kpopringtonesoffline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter rises and foreground starts only for a job handed to FileDownloader.
                // stopForeground is called only from the receivers, when activeDownloads falls to zero.
                activeDownloads++;
                // Each started job posts the notification under the same id that progress updates
                // use, so there is one download notification however many jobs run.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // From here on, the early isQueued return applies to every later request for this
                // URI until a result removes it.
                addQueued(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a removed cached file; deleteCache and mapListener both use it.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prirolio.kpop.kpopringtonesoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to read another cache file so that its entries can be folded into the
     * current one. The MERGE_AND_DELETE flag routes the result to the merge branch of
     * AudioCacheLoaderReceiver. Files marked not found and the current file are skipped.
     * loadingFilename is neither checked nor set here, so this load is independent of the
     * loadCache guard.
     */
    public final void requestLoad(String filename) {
        if (filename.length() > 0) {
            boolean markedNotFound = false;
            int length = filename.length();
            if (length > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    markedNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!markedNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME", filename);
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Sends ERROR with a readable message and the URI it concerns.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.prirolio.kpop.kpopringtonesoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A repeat of the current name does nothing. With no current name yet, the unnamed entries are
     * merged into the target. Otherwise the outgoing map is registered and saved under its own
     * name before the switch, without merging, so the two files stay separate. Once the map is
     * gone after onDestroy, the save step is skipped.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                }
                AudioCacheService.putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            setCurrentCache(filename, false);
        }
    }

    /**
     * Null-safe membership test, false while the set is null.
     */
    final boolean isQueued(String url) {
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }

    /**
     * Plain download: cache shortcut allowed, no autoplay.
     */
    @Override
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item sends a CANCEL to FileDownloader. The queue and counter
     * change later, when FileDownloaderReceiver gets the CANCELLED broadcast.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the request is accepted, even though the file removal finishes later on
     * FileDeleteTask. Returns false when there is no map, the URI is empty, downloads are not
     * allowed, or the entry is not cached.
     */
    @Override
    public final boolean deleteCache(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isDownloadAllowed() &&
                cacheMap.isInCache(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                // A file already gone from disk resets the entry at once, with no DELETED
                // broadcast. An existing file resets the entry and sends DELETED only after the
                // task reports success. An entry with an empty path is left unchanged, yet the
                // method still returns true.
                if ((new File(path)).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                } else {
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty rather than null once the map is gone, so callers need no null
     * check.
     */
    @Override
    public final CacheItem getCacheItem(String fromUri) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        boolean downloaded = false;
        if (cacheMap != null) {
            downloaded = cacheMap.isDownloaded(fromUri);
        }
        return downloaded;
    }

    @Override
    public final boolean isInCache(String fromUri) {
        boolean inCache = false;
        if (cacheMap != null) {
            inCache = cacheMap.isInCache(fromUri);
        }
        return inCache;
    }

    /**
     * Empty string when the map is gone; otherwise the path the map holds.
     */
    @Override
    public final String getCachePath(String fromUri) {
        String cachePath = "";
        if (cacheMap != null) {
            cachePath = cacheMap.getPath(fromUri);
        }
        return cachePath;
    }

    /**
     * Tells the app that filename's entries are now in the live map, after a plain load or a
     * merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prirolio.kpop.kpopringtonesoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets up what the other methods depend on: the broadcast manager, the notification channel,
     * the map's status callback and the four receivers. Each receiver is registered only if it is
     * not already present. Registering the saver and loader resets their in-flight names, so a
     * stale name cannot block the first save or load.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectivityChecker gets the application context, which outlives this service instance.
        ConnectivityChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one has low importance, is hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder with a private one, so status
        // changes on it can be tracked.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusCallback = statusCallback;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirolio.kpop.kpopringtonesoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prirolio.kpop.kpopringtonesoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final saveIfChanged, and savingFilename is reset on
     * the way, so that save is not blocked by a save still marked in flight. Afterwards the
     * callbacks are detached, so a map that stays in the static registry no longer calls into this
     * service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start intents by action. START and SET_ITEM do nothing beyond starting the
     * service. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.prirolio.kpop.kpopringtonesoffline.extra.ONLY_IF_CHANGED", false);
            boolean hasChanged = hasChangedSinceSave();
            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only if
            // hasChangedSinceSave is true.
            if (!onlyIfChanged || hasChanged) {
                saveCache(filename);
            }
        } else if (action.equals("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if (action.equals("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI");
            boolean allowOverwrite = intent.getBooleanExtra("com.prirolio.kpop.kpopringtonesoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is fired later by FileDownloaderReceiver, when a
            // DOWNLOADED result carries it with AUTOPLAY set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, allowOverwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.prirolio.kpop.kpopringtonesoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: if the system kills the service, it does not recreate it until a new
        // start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }

    /**
     * Each status change stamps lastChangeMillis, which is what makes hasChangedSinceSave report
     * unsaved work. It then broadcasts STATUS_CHANGE with the status name and key, and forwards
     * the change to statusListener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.prirolio.kpop.kpopringtonesoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.STATUS", status.name());
            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private StatusListener statusListener;

    /**
     * Handles AudioCacheLoader results. A plain load is adopted only if its name is still
     * currentFilename, so a load that finishes after a switch is ignored. A MERGE_AND_DELETE load
     * comes from requestLoad: its entries absorb the live ones and are stored under the current
     * name, and then the source file is deleted and marked not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirolio.kpop.kpopringtonesoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.prirolio.kpop.kpopringtonesoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergeCompleted = false;
                        // The current file is excluded, so the live map is never merged into
                        // itself and its own file is never deleted.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusCallback = statusCallback;
                                    // The loaded map receives the live entries, replaces the live
                                    // map and is registered under currentFilename. For example,
                                    // merging file B while A is current leaves A's name pointing
                                    // at the combined entries.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                    mergeCompleted = true;
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is removed asynchronously and the
                                // result is ignored; the not-found mark below keeps requestLoad
                                // from asking for it again either way.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                boolean fileExists = file.exists();
                                if (fileExists) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result is not used.
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    // Drops the source's own registry entry, so getCacheMap no
                                    // longer returns the merged-away map under its old name.
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                            }
                        }
                        // Stamping the change time marks the merged entries as dirty, so the next
                        // saveIfChanged writes them under the current name.
                        if (mergeCompleted) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // merge is true, so entries recorded in the live map while the load ran
                        // are merged into the registered map before it becomes live.
                        setCurrentCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME");
                // A cancel only matters for the load this service is tracking; any other is
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prirolio.kpop.kpopringtonesoffline.extra.MERGE_AND_DELETE", false);
                // For a merge source, a missing file is only marked so it is not requested again,
                // with no error broadcast. For the tracked plain load, it is reported as a generic
                // error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prirolio.kpop.kpopringtonesoffline.extra.MERGE_AND_DELETE", false);
                // Errors on a merge source are silent; only the tracked plain load produces an
                // ERROR broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the name in savingFilename and ignores results for any
     * other name. Only SAVED stamps lastSavedMillis, so a cancelled or failed save leaves the map
     * dirty. On every outcome, the in-flight name is cleared and a pending load, if any, is
     * started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirolio.kpop.kpopringtonesoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The stamp is the arrival time, so changes made while the save ran also count
                    // as saved: with a change at 1000 and this result at 1200, hasChangedSinceSave
                    // is false.
                    lastSavedMillis = System.currentTimeMillis();
                    Intent intentSaved = new Intent();
                    intentSaved.setAction("com.prirolio.kpop.kpopringtonesoffline.AudioCache.broadcast.SAVED");
                    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSaved.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentSaved);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Reports a cancelled load or save by filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prirolio.kpop.kpopringtonesoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Hands a download made for another cache file over to AudioCacheUpdater.
    private void requestSetDownloaded(String audioCacheFilename, String key, String path, Intent source) {
        // Nothing is sent unless the cache filename, key and path are all non-empty. The source
        // broadcast's extras are copied first, carrying fields such as AUTOPLAY and
        // AUTOPLAY_INTENT. The three explicit extras are written afterwards, so they override
        // copied values with the same key.
        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            Intent intent = new Intent("com.prirolio.kpop.kpopringtonesoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.KEY", key);
            intent.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result counts for the live map when the job was started
     * for currentFilename or the live map already marks the URI downloaded. A finished download
     * for another cache file is also passed to AudioCacheUpdater so that file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUDIO_CACHE_FILENAME");
            // After a switch to another file, isCurrent is false for jobs started before the
            // switch.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.prirolio.kpop.kpopringtonesoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Adding the URI here lets isQueued recognise a job that reports DOWNLOADING
                    // even if this instance never queued it.
                    addQueued(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.prirolio.kpop.kpopringtonesoffline.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.prirolio.kpop.kpopringtonesoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", false);
                        // Fires the autoplay PendingIntent supplied with the download; a cancelled
                        // PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // no-op
                                }
                            }
                        }
                        // isQueued is read before the URI is removed; the removal below would
                        // otherwise make it false, and the counter would not be lowered.
                        boolean isQueued = isCurrent || isQueued(fromUri);
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only jobs counted by this service lower the counter. At zero the map is
                        // saved if dirty and the notification is removed; the clamp keeps extra
                        // results from driving the counter below zero.
                        if (isQueued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Results for another cache file are handed on even when the live map also
                    // took them.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TO_PATH");
                        requestSetDownloaded(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        long currentBytes = intent.getLongExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.TO_PATH");
                        // The notification shows the last path segment. /cache/song.mp3 becomes
                        // song.mp3; a path with no slash falls back to the last backslash, so
                        // C:\cache\song.mp3 also gives song.mp3; a name with neither separator is
                        // shown whole.
                        String filename = "";
                        if (toPath != null) {
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filename = toPath.substring(index + 1);
                            } else {
                                filename = toPath;
                            }
                        }
                        // setProgress takes the maximum first and the current value second, both
                        // as int, so the byte counts are narrowed. Using the startForeground id
                        // updates that same notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) currentBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        // Lowers the counter in the same cases as DOWNLOADED, but sends no
                        // DOWNLOADED broadcast.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrent || isQueued(fromUri)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.ERROR_MESSAGE");
                        // The downloader's message is passed on when present; otherwise a generic
                        // ERROR is sent. The queue and counter are then handled as for a cancel.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isQueued(fromUri)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. SAVED
     * fires autoplay if requested and always broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR
     * lower the counter only for a key still in queuedUrls, which is the case when
     * FileDownloaderReceiver skipped it because the job was neither current nor marked downloaded
     * in the live map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirolio.kpop.kpopringtonesoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.prirolio.kpop.kpopringtonesoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // no-op
                            }
                        }
                    }
                    boolean isQueued = AudioCacheService.this.isQueued(key);
                    if (isQueued) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        // The key is removed from the queue before the broadcast, so a listener
                        // that calls startDownload for it again gets a new job rather than the
                        // early return.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isQueued = isQueued(key);
                    if (isQueued) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.prirolio.kpop.kpopringtonesoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.prirolio.kpop.kpopringtonesoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isQueued = isQueued(key);
                    if (isQueued) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
