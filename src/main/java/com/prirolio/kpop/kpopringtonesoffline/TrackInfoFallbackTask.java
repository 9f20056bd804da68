/*
 * Runnable that swaps dialog 3 for dialog 2 after resetting the activity's track info to just the
 * item's title and description. Artist, album, year and Shoutcast are blanked, and
 * showTrackInfoDialogs runs before the fields are set.
 */
package com.prirolio.kpop.kpopringtonesoffline;

final class TrackInfoFallbackTask implements Runnable
{
	final Audio260631 window;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio260631 window, AudioItem item)
	{
		this.window = window;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.window.removeDialog(3);
		this.window.resetTrackInfo();
		this.window.showTrackInfoDialogs();
		this.window.trackInfoTitle = this.item.title;
		this.window.trackInfoArtist = "";
		this.window.trackInfoAlbum = "";
		this.window.trackInfoYear = "";
		this.window.trackInfoShoutcast = "";
		this.window.trackInfoDescription = this.item.description;
		this.window.refreshTrackInfoViews();
		this.window.showingTrackInfo = true;
		this.window.showDialog(2);
	}
}
