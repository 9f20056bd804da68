package com.prirolio.kpop.kpopringtonesoffline;

/**
 * Receives, on the UI thread, the tags read by AssetTrackInfoTask or FileTrackInfoTask; null when
 * the track has none that can be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
