package com.prirolio.kpop.kpopringtonesoffline;

/**
 * The SHOUTcast status of a live stream, as read from its server's /7.html page. empty() is the
 * shared "no status" value, compared by reference.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream is up. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    DownloadResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
