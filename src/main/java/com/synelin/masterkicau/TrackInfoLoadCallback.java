/*
 * Receives looked-up track info for one AudioItem and moves the Audio562697 owner from its pending
 * state to showing the track info dialog.
 */
package com.synelin.masterkicau;

/**
 * Fills the owner's track info fields before showDialog runs. A null info
 * gives a blank artist, album and year.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback
{
    final Audio562697 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio562697 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed and pendingTask and pendingItem are cleared before dialog 2 is
        // shown.
        owner.removeDialog(3);
        owner.pendingTask = null;
        // Title and description always come from the item, not from info; the Shoutcast field is
        // cleared and the scroll position goes back to the top.
        owner.trackInfoTitle = item.title;
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
