package com.prirolio.kpop.kpopringtonesoffline;

/**
 * Passes download results for one item back to the activity.
 */
final class Audio260619DownloadCallback implements RemoteMetadataTask.DownloadCallback {

	Audio260619 activity;
	AudioItem audioItem;
	
	public Audio260619DownloadCallback(Audio260619 a, AudioItem i) {
		activity = a;
		audioItem = i;
	}
	
	/*
	 * DownloadCallback interface
	 */
	
	@Override
	public final void onDownloadComplete(DownloadResult r) {
		activity.showTrackInfo(audioItem, r);
	}

	@Override
	public final void onDownloadError(String html, int result) {
		// Only statuses -3 and -1 store the item uri; any other status keeps the previous lastBadHtml.
		if (result != -3 && result != -1) {
			return;
		}
		activity.lastBadHtml = audioItem.uri;
	}
}
