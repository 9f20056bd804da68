/*
 * Shows dialog 2 for an item without a track-info lookup: after dismissing dialog 3 and clearing
 * the outer screen's fields, it fills only title and description, leaving artist, album, year and
 * shoutcast empty.
 */
package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260635TrackInfoRunnable
        implements Runnable {

    Audio260635TrackInfoRunnable(Audio260635 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled, unlike in the
        // TrackInfoCallback path.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs only after all six fields are set, so it sees this item's values.
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio260635 outer;
    final AudioItem item;
}
