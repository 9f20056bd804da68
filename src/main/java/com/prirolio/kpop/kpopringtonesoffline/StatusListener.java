package com.prirolio.kpop.kpopringtonesoffline;

/**
 * Told of every status set on a cache map entry.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
