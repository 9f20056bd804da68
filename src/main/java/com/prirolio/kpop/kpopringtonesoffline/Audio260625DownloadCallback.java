package com.prirolio.kpop.kpopringtonesoffline;

/**
 * Forwards downloaded track info to the activity, and keeps the page text only when the status is
 * -3 or -1.
 */
final class Audio260625DownloadCallback implements RemoteMetadataTask.DownloadCallback {

	final Audio260625 audio;
	final AudioItem item;

	Audio260625DownloadCallback(Audio260625 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		audio.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onDownloadError(String htmlString, int status) {
		// Only the two failure statuses keep the page for later inspection.
		if( status == -3 || status == -1 ) {
			audio.lastBadHtml = htmlString;
		}
	}
}
