package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260632$18 implements Runnable {
	final Audio260632 outer;
	final AudioItem item;
	Audio260632$18(Audio260632 outer, AudioItem item) { this.outer = outer; this.item = item; }
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio260632.access$5300(this.outer);
		// Unlike Audio260632$17, access$5500 runs here before the selected fields are filled and
		// trackSelected is set.
		Audio260632.access$5500(this.outer);
		this.outer.selectedTitle = this.item.title;
		// No track info is available, so these fields are cleared to "".
		this.outer.selectedArtist = "";
		this.outer.selectedAlbum = "";
		this.outer.selectedGenre = "";
		this.outer.selectedComment = "";
		this.outer.selectedFileName = this.item.fileName;
		Audio260632.access$5100(this.outer);
		this.outer.trackSelected = true;
		this.outer.showDialog(2);
	}
}
