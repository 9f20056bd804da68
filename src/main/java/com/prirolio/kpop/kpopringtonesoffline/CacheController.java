package com.prirolio.kpop.kpopringtonesoffline;

import android.app.PendingIntent;

/**
 * The download cache as the screens see it, implemented by AudioCacheService. Keys are track URIs.
 */
public interface CacheController {

    void setDownloaded(String fromUri, boolean downloaded);

    boolean startDownload(String fromUri, boolean allowOverwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean isInCache(String fromUri);

    String getCachePath(String fromUri);
}
