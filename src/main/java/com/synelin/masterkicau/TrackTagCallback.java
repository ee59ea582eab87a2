/*
 * Applies the tag lookup result for one item to the Audio134718 activity's track info fields,
 * clears its running task and pending item, and swaps dialog 3 for dialog 2. The item's own title
 * and description are always used.
 */
package com.synelin.masterkicau;

final class TrackTagCallback implements TrackInfoCallback {
    final Audio134718 owner;
    final AudioItem item;

    TrackTagCallback(Audio134718 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo tagInfo) {
        owner.removeDialog(3);
        // Nulling metadataTask marks the lookup as finished on the activity.
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // Missing tags become empty strings, so no field keeps a value from a track shown earlier.
        if(tagInfo != null)
        {
            owner.trackInfoArtist = tagInfo.artist;
            owner.trackInfoAlbum = tagInfo.album;
            owner.trackInfoYear = tagInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Tag data has no shoutcast value, so this field is always cleared before dialog 2 opens.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Starts the new info at the top rather than at the previous track's scroll position.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared because its info is shown now.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
