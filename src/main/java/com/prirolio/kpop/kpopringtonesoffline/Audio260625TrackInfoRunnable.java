/*
 * Opens dialog 2 for one item with only its title and description, leaving artist, album, year and
 * shoutcast blank. Unlike the callback, it prepares the dialog before filling the fields.
 */
package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260625TrackInfoRunnable implements Runnable {

	final Audio260625 audio;
	final AudioItem item;

	Audio260625TrackInfoRunnable(Audio260625 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
