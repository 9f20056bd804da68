package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260635$16
        implements RemoteMetadataTask.DownloadCallback {

    Audio260635$16(Audio260635 audio260635, AudioItem audioitem) {
        super();
        this$0 = audio260635;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this$0.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        // Only codes -3 and -1 record the stream url; every other error code is ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }

    final Audio260635 this$0;
    final AudioItem item;
}
