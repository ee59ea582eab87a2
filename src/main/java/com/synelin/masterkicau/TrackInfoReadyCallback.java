/*
 * Callback that, on a track lookup result, removes dialog 3, clears the running task and pending
 * item, copies artist, album and year into the activity, sets title and description from the item,
 * then shows dialog 2 scrolled to the top.
 */
package com.synelin.masterkicau;

final class TrackInfoReadyCallback implements
        TrackInfoCallback {
    final Audio134723 activity;
    final AudioItem item;

    TrackInfoReadyCallback(Audio134723 audioActivity,
            final AudioItem audioItem) {
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year as empty strings.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
