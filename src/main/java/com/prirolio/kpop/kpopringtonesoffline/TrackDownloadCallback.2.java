package com.prirolio.kpop.kpopringtonesoffline;

final class TrackDownloadCallback implements DownloadTask.DownloadCallback {
	final Audio260633 activity;
	final AudioItem item;
	
	TrackDownloadCallback(Audio260633 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 keep the message, as lastBadHtml. Other codes are dropped.
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = errorMessage;
			break;
		}
	}
	
}
