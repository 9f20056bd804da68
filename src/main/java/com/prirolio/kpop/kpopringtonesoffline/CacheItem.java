package com.prirolio.kpop.kpopringtonesoffline;

/**
 * One entry of the cache map: whether the track's file is downloaded, the file's path and the
 * track's status.
 */
public class CacheItem {

    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean downloaded;
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
