/*
 * Receives looked-up track info for an audio item and shows it in the activity's track-info dialog
 * in place of the progress dialog. Title and description always come from the item. Artist, album
 * and year come from the info when it is non-null and are empty otherwise; shoutcast is blanked
 * either way.
 */
package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260619TrackInfoCallback implements TrackInfoCallback {

	Audio260619 activity;
	AudioItem audioItem;

	public Audio260619TrackInfoCallback(Audio260619 a, AudioItem item) {
		activity = a;
		audioItem = item;
	}

	/*
	 * TrackInfoCallback interface
	 */
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
    	activity.removeDialog(Audio260619.DIALOG_GET_TRACK_INFO);
    	activity.resetTrackInfo();
    	if (info != null) {
			activity.trackInfoTitle = audioItem.title;
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = audioItem.description;
		} else {
			activity.trackInfoTitle = audioItem.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = audioItem.description;
		}
    	activity.refreshTrackInfoFields();
    	activity.showingTrackInfo = true;
    	// Unlike the show-info runnable, the dialog is prepared after the fields are refreshed.
    	activity.prepareTrackInfoDialog();
        activity.showDialog(Audio260619.DIALOG_TRACK_INFO);
	}
}
