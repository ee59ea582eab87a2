/*
 * Fills the outer screen's track-info fields when a track lookup returns, using the item's title
 * and description plus the result's artist, album and year. A null result leaves those three
 * blank. Dialog 3 is removed first, pending state is cleared, and dialog 2 is shown last.
 */
package com.synelin.masterkicau;

final class ItemInfoCallback
implements TrackInfoCallback
{
    final Audio134724 outer;
    final AudioItem item;

    ItemInfoCallback(Audio134724 outer,
                     AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
