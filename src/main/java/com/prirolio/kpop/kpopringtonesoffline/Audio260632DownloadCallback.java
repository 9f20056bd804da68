/*
 * Passes one download's outcome for a single AudioItem back to Audio260632: a completed result
 * goes to showTrackInfo, and certain error codes record the item's uri as lastUrl.
 */
package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260632DownloadCallback implements RemoteMetadataTask.DownloadCallback {
	final Audio260632 outer;
	final AudioItem item;
	Audio260632DownloadCallback(Audio260632 outer, AudioItem item) { this.outer = outer; this.item = item; }
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		// Pairs the result with the item captured at construction.
		this.outer.showTrackInfo(this.item, result);
	}
	@Override
	public final void onDownloadError(String errorMessage, int errorCode)
	{
		// Codes -3 and -1 store the item's uri; all other codes leave lastUrl unchanged.
		switch (errorCode) {
			case -3:
			case -1:
				this.outer.lastUrl = this.item.uri;
				break;

			default:
				break;
		}
	}
}
