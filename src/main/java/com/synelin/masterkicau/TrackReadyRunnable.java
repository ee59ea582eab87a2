package com.synelin.masterkicau;

final class TrackReadyRunnable implements Runnable {
    final Audio134718 owner;
    final AudioItem item;

    TrackReadyRunnable(Audio134718 owner_, AudioItem item_) {
        owner = owner_;
        item = item_;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio134718.access$5300(owner);
        Audio134718.access$5500(owner);
        // Same result as TrackInfoCallback without tag data: title and description are kept and
        // every other info field is cleared.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio134718.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
