package com.synelin.masterkicau;

final class TrackReadyRunnable implements Runnable {
    final Audio134718 owner;
    final AudioItem item;

    TrackReadyRunnable(Audio134718 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingTrackItem = null;
        // Same result as TrackTagCallback without tag data: title and description are kept and
        // every other info field is cleared.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
