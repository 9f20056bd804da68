package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260632$17 implements TrackInfoCallback {
	final Audio260632 outer;
	final AudioItem item;
	Audio260632$17(Audio260632 outer, AudioItem item) { this.outer = outer; this.item = item; }
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		Audio260632.access$5300(this.outer);
		this.outer.selectedTitle = this.item.title;
		// With no info, artist, album and genre become "" rather than null.
		if (info != null) {
			this.outer.selectedArtist = info.artist;
			this.outer.selectedAlbum = info.album;
			this.outer.selectedGenre = info.year;
		}
		else {
			this.outer.selectedArtist = "";
			this.outer.selectedAlbum = "";
			this.outer.selectedGenre = "";
		}
		this.outer.selectedComment = "";
		this.outer.selectedFileName = this.item.fileName;
		Audio260632.access$5100(this.outer);
		// trackSelected is set before access$5500 runs and the dialog opens.
		this.outer.trackSelected = true;
		Audio260632.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
