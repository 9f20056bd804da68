package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260632TrackInfoCallback implements TrackInfoCallback {
	final Audio260632 outer;
	final AudioItem item;
	Audio260632TrackInfoCallback(Audio260632 outer, AudioItem item) { this.outer = outer; this.item = item; }
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The progress dialog is removed before the track info dialog is shown.
		this.outer.removeDialog(Audio260632.DIALOG_TRACK_INFO_PROGRESS);
		this.outer.resetTrackInfo();
		this.outer.trackTitle = this.item.title;
		// With no info, artist, album and year become "" rather than null.
		if (info != null) {
			this.outer.trackArtist = info.artist;
			this.outer.trackAlbum = info.album;
			this.outer.trackYear = info.year;
		}
		else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.refreshTrackInfoFields();
		// showingTrackInfo is set before prepareTrackInfoDialog runs and the dialog opens.
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(Audio260632.DIALOG_TRACK_INFO);
	}
}
