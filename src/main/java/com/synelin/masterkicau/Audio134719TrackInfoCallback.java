/*
 * Turns a finished tag lookup for one item into the owner's track info fields and then opens
 * dialog 2, clearing the owner's task and pending item references on the way.
 */
package com.synelin.masterkicau;

final class Audio134719TrackInfoCallback implements TrackInfoCallback {
    final Audio134719 owner;
    final AudioItem item;

    Audio134719TrackInfoCallback(Audio134719 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * A null TrackInfo still opens dialog 2. Artist, album and year become empty strings, while
     * the title and description come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        // Drops the owner's reference to the lookup that has just finished.
        this.owner.metadataTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whatever the lookup returned.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Reset so the new text starts at the top rather than at an earlier scroll position.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        // Runs last, after every field is assigned.
        this.owner.showDialog(2);
    }
}
