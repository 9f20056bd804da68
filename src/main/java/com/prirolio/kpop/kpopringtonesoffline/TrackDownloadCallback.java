package com.prirolio.kpop.kpopringtonesoffline;

final class TrackDownloadCallback implements RemoteMetadataTask.DownloadCallback
{
	final Audio260631 activity;
	final AudioItem item;
	
	TrackDownloadCallback(Audio260631 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete (DownloadResult result)
	{
		activity.showTrackInfo (item, result);
	}

	@Override
	public final void onDownloadError (String streamUrl, int code)
	{
		// Only codes -1 and -3 keep the stream URL in lastBadHtml. All other codes are ignored.
		switch (code)
		{
		default:
			return;
		case -1:
		case -3:
			this.activity.lastBadHtml = streamUrl;
			return;
		}
	}
}
