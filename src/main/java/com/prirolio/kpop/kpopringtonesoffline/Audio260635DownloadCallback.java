/*
 * Carries one audio item with its screen, so a finished remote metadata lookup returns to that
 * screen together with the item; on failure the screen gets no call, only a possible lastBadHtml
 * update.
 */
package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260635DownloadCallback
        implements RemoteMetadataTask.DownloadCallback {

    Audio260635DownloadCallback(Audio260635 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        outer.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onDownloadError(String streamUrl, int code) {
        // Only codes -3 and -1 record the stream url; every other error code is ignored.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = streamUrl;
        }
    }

    final Audio260635 outer;
    final AudioItem item;
}
