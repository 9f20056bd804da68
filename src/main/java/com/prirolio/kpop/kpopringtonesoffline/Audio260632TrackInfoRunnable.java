/*
 * Runnable that opens the track-info dialog on Audio260632 for one AudioItem, using only the
 * item's own title and description, with artist, album, year and shoutcast blanked.
 */
package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260632TrackInfoRunnable implements Runnable {
	final Audio260632 outer;
	final AudioItem item;
	Audio260632TrackInfoRunnable(Audio260632 outer, AudioItem item) { this.outer = outer; this.item = item; }
	@Override
	public final void run() {
		// The progress dialog is closed before any track field is reset or assigned.
		this.outer.removeDialog(Audio260632.DIALOG_TRACK_INFO_PROGRESS);
		this.outer.resetTrackInfo();
		// Unlike Audio260632TrackInfoCallback, prepareTrackInfoDialog runs here before the fields are
		// filled and showingTrackInfo is set.
		this.outer.prepareTrackInfoDialog();
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		// refreshTrackInfoFields runs after every field is assigned, so it sees the blank values.
		this.outer.refreshTrackInfoFields();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio260632.DIALOG_TRACK_INFO);
	}
}
