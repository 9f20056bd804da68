/*
 * Shows the track-info dialog from the audio item alone, replacing the progress dialog. Title and
 * description come from the item, and the artist, album, year and shoutcast fields are blanked.
 */
package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260619ShowInfoRunnable implements Runnable {
	Audio260619 activity;
	AudioItem audioItem;
	
	Audio260619ShowInfoRunnable(Audio260619 a, AudioItem item) {
		activity = a;
		audioItem = item;
	}
	
	@Override
	public final void run() {
    	activity.removeDialog(Audio260619.DIALOG_GET_TRACK_INFO);
    	activity.resetTrackInfo();
    	activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// Called only after all six fields are assigned, so it sees the new values.
		activity.refreshTrackInfoFields();
    	activity.showingTrackInfo = true;
		activity.showDialog(Audio260619.DIALOG_TRACK_INFO);
	}
};
