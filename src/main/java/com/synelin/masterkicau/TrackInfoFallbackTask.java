/*
 * Runnable that removes dialog 3 and shows dialog 2 using only the item's own title and
 * description, with artist, album, year and shoutcast text blank. It clears the activity's running
 * task and pending item and resets the scroll position to 0 first.
 */
package com.synelin.masterkicau;

final class TrackInfoFallbackTask implements Runnable {
    final Audio134723 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Audio134723 audioActivity,
                          AudioItem audioItem) {
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
