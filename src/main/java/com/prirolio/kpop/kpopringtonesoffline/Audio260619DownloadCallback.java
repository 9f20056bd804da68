package com.prirolio.kpop.kpopringtonesoffline;

/**
 * Passes download results for one item back to the activity.
 */
final class Audio260619DownloadCallback implements RemoteMetadataTask.DownloadCallback {

	Audio260619 activity;
	AudioItem audioItem;
	
	public Audio260619DownloadCallback(Audio260619 a, AudioItem item) {
		activity = a;
		audioItem = item;
	}
	
	/*
	 * DownloadCallback interface
	 */
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		activity.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onDownloadError(String streamUrl, int code) {
		// Only statuses -3 and -1 store the item uri; any other status keeps the previous lastBadHtml.
		if (code != -3 && code != -1) {
			return;
		}
		activity.lastBadHtml = audioItem.uri;
	}
}
