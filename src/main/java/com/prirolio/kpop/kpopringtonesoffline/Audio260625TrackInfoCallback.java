/*
 * Receives one item's track-info result and fills the activity's track fields, then refreshes
 * them, sets showingTrackInfo, prepares the dialog and shows dialog 2.
 */
package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260625TrackInfoCallback implements TrackInfoCallback {

	final Audio260625 audio;
	final AudioItem item;

	Audio260625TrackInfoCallback(Audio260625 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackTitle = item.title;
		// A null result still opens the dialog, with the title and description taken from the item
		// and artist, album and year blank.
		if( trackInfo != null ) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
