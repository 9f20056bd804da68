package com.prirolio.kpop.kpopringtonesoffline;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: track URI to CacheItem, saved to and loaded from a file in the app's private
 * files. The downloaded files live in its directory there. The savers write it from worker
 * threads, so its methods are synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusListener statusCallback;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes the other map's entries, except that an entry downloaded here is kept against one the
     * other map has not downloaded.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Every status set is reported, even an unchanged one.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return isInCache(key) ? items.get(key).status : CacheItem.CacheStatus.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return isInCache(key) && items.get(key).downloaded;
    }

    /**
     * True when the map has an entry for the key, downloaded or not.
     */
    public synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gives an empty item that is not added to the map.
     */
    public synchronized CacheItem getItem(String key) {
        return isInCache(key) ? items.get(key) : CacheItem.empty();
    }

    /**
     * The path of the key's file. A key with no entry is taken for a path already (the screens pass
     * CacheItem.fileName) and given back as it is.
     */
    public synchronized String getPath(String key) {
        return isInCache(key) ? items.get(key).fileName : key;
    }

    public synchronized void setPath(String key, String path) {
        item(key).fileName = path;
    }

    /**
     * A path in the directory for the key's next download, named after the URI's last segment
     * behind a hash of the whole URI, so two URIs don't share a file.
     */
    public String getTempPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + key.substring(key.lastIndexOf('/') + 1);
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        return new File(ConnectivityChecker.context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Reads the file written by save. A missing file throws FileNotFoundException. A cancel stops
     * the reading between entries.
     */
    public void load(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            for (int count = in.readInt(); count > 0 && !cancelSignal.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }

    public synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeBoolean(entry.getValue().downloaded);
                out.writeUTF(entry.getValue().fileName);
                out.writeUTF(entry.getValue().status.name());
            }
        } finally {
            out.close();
        }
    }
}
