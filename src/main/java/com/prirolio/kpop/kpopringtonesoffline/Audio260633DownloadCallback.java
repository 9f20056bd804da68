package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260633DownloadCallback implements RemoteMetadataTask.DownloadCallback {
	final Audio260633 activity;
	final AudioItem item;
	
	Audio260633DownloadCallback(Audio260633 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String streamUrl, int errorCode) {
		// Only codes -3 and -1 keep the stream URL, as lastBadHtml. Other codes are dropped.
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = streamUrl;
			break;
		}
	}
	
}
