/*
 * Closes dialog 3 and opens dialog 2, showing only the item's title and description; artist,
 * album, year and shoutcast are blanked.
 */
package com.prirolio.kpop.kpopringtonesoffline;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio260633 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio260633 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Here the dialog is prepared before the fields are filled. TrackInfoLoadedCallback
		// prepares it after refreshing the fields.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.refreshTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
