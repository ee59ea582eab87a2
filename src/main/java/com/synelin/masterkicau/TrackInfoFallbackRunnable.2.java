package com.synelin.masterkicau;

/**
 * Shows the track info with only the item's title and description. prepareTrackInfoView runs
 * before the fields are filled.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio562697 owner;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(Audio562697 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
