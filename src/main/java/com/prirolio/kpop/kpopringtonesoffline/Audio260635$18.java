package com.prirolio.kpop.kpopringtonesoffline;

final class Audio260635$18
        implements Runnable {

    Audio260635$18(Audio260635 audio260635, AudioItem audioitem) {
        super();
        this$0 = audio260635;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with every other track field blank, as when
        // no track info is available.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled, unlike in the
        // TrackInfoCallback path.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio260635 this$0;
    final AudioItem item;
}
