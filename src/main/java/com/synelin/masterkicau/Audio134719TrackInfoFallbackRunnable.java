/*
 * Shows dialog 2 for one item when no tags are available, using only the item's title and
 * description.
 */
package com.synelin.masterkicau;

final class Audio134719TrackInfoFallbackRunnable implements Runnable {
    final Audio134719 owner;
    final AudioItem item;

    Audio134719TrackInfoFallbackRunnable(Audio134719 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * This gives the same result as a null track info: dialog 3 is removed, and dialog 2 shows
     * only the item's title and description.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Both references are cleared before any field is written, whereas the callback clears the
        // pending item last; the end state is the same.
        this.owner.metadataTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
