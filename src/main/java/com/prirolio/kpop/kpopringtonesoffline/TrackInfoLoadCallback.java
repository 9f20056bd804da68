/*
 * Callback that fills the activity's track info from a lookup result. The title and description
 * come from the item; artist, album and year come from trackInfo, or are empty when it is null. It
 * then refreshes the views, marks the info as shown, calls showTrackInfoDialogs and switches from
 * dialog 3 to dialog 2.
 */
package com.prirolio.kpop.kpopringtonesoffline;

final class TrackInfoLoadCallback
implements TrackInfoCallback
{
	final Audio260631 activity;
	final AudioItem item;
	
	TrackInfoLoadCallback (Audio260631 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.resetTrackInfo ();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showTrackInfoDialogs();
		activity.showDialog(2);
	}
}
