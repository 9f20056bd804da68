package com.prirolio.kpop.kpopringtonesoffline;

/**
 * Forwards downloaded track info to the activity, and keeps the stream's uri only when the status is
 * -3 or -1, so that stream is not queried again.
 */
final class Audio260622DownloadCallback implements RemoteMetadataTask.DownloadCallback {

	final Audio260622 audio;
	final AudioItem item;

	Audio260622DownloadCallback(Audio260622 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		audio.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onDownloadError(String streamUrl, int status) {
		// Only the two failure statuses mark the stream as bad.
		if( status == -3 || status == -1 ) {
			audio.lastBadHtml = item.uri;
		}
	}
}
