package com.prirolio.kpop.kpopringtonesoffline;

/**
 * Forwards downloaded track info to the activity, and remembers the stream's URI when the status
 * is -3 or -1, so the stream is not queried again.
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
		// Only the two failure statuses mark the stream as not to be queried again.
		if( status == -3 || status == -1 ) {
			audio.lastBadHtml = item.uri;
		}
	}
}
