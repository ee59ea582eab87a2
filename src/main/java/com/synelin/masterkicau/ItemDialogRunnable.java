/*
 * Fills the outer screen's track-info fields from one AudioItem alone, leaving artist, album, year
 * and the shoutcast field blank. It clears the pending task and item, resets the scroll position,
 * removes dialog 3 and then shows dialog 2.
 */
package com.synelin.masterkicau;

final class ItemDialogRunnable
implements Runnable
{
    final Audio134724 outer;
    final AudioItem item;

    ItemDialogRunnable(Audio134724 outer,
                       AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
