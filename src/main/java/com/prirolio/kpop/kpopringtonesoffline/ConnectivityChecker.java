package com.prirolio.kpop.kpopringtonesoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the download cache. Its callers pass no Context, so it holds the application
 * context, set by AudioCacheService.onCreate; before that there is no network to ask, and both
 * checks answer false. AudioCacheMap finds its directory through the same context.
 */
public final class ConnectivityChecker {

    static Context context;

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isDownloadAllowed() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (context == null) {
            return null;
        }
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
