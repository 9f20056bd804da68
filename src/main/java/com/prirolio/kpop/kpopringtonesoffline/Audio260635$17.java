package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260635$17
        implements TrackInfoCallback {

    Audio260635$17(Audio260635 audio260635, AudioItem audioitem) {
        super();
        this$0 = audio260635;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings; title and description
        // always come from the item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    final Audio260635 this$0;
    final AudioItem item;
}
