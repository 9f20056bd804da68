/*
 * Opens dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast blank. Unlike the callback, it calls prepareTrackInfoDialog before the fields are
 * filled.
 */
package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260622TrackInfoRunnable implements Runnable {

	final Audio260622 audio;
	final AudioItem item;

	Audio260622TrackInfoRunnable(Audio260622 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
