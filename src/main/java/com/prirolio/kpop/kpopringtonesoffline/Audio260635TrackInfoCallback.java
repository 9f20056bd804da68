/*
 * When a track-info lookup answers, dismisses dialog 3, clears the outer screen's track fields,
 * fills them from the item and the answer, refreshes them and shows dialog 2.
 */
package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260635TrackInfoCallback
        implements TrackInfoCallback {

    Audio260635TrackInfoCallback(Audio260635 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null answer still shows the dialog, with artist, album and year empty and only title
        // and description from the item.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio260635 outer;
    final AudioItem item;
}
