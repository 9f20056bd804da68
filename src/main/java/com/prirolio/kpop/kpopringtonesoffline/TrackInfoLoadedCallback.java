/*
 * When track info arrives, closes dialog 3, fills the activity's track fields from the item and
 * the received info, and then shows dialog 2.
 */
package com.prirolio.kpop.kpopringtonesoffline;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio260633 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio260633 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year empty, and the dialog still opens with
		// the title and description.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.refreshTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
	
}
