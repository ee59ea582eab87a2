package com.synelin.masterkicau;

/**
 * Fills the owner's track info fields before updateTrackInfoFields and showDialog run. A null info
 * gives a blank artist, album and year.
 */
final class TrackInfoLoadCallback implements LoadCallback
{
    final Audio562697 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio562697 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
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
        // The Shoutcast field is always cleared for a plain track.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoView();
        owner.showDialog(2);
    }
}
