/*
 * Applies a finished tag lookup for one item to the activity's track info fields and then opens
 * dialog 2. The task and pending item references are cleared along the way, so the activity holds
 * no record of the lookup once the dialog opens. Every field is overwritten on each call, so
 * nothing from an earlier track remains.
 */
package com.synelin.masterkicau;

/**
 * Tag callback for getting track information.
 */
final class Audio562700TrackInfoCallback implements TrackInfoCallback {

    // Outer that owns this inner class
    final Audio562700 audio;

    // Current track associated with this site info
    final AudioItem item;

    /**
     * Instantiates a new "load callback" class.
     * @param audio Outer activity
     * @param audioItem Audio item to get info on.
     */
    Audio562700TrackInfoCallback(Audio562700 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Handles loaded track info.
     * @param trackInfo artist, album and year info; may be null
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Close progress dialog if it is still showing
        audio.removeDialog(3);

        // The task has finished
        audio.pendingTrackInfoTask = null;

        // Supply default strings if track info is not available
        audio.trackInfoTitle = item.title;
        // A null result leaves only title and description; the other fields are set to empty
        // strings, never left from a previous track.
        if (trackInfo != null) {

            // Store artist, album, and year strings
            audio.trackInfoArtist = trackInfo.artist;
            // The strings are copied as they are, with no check on each value.
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;

        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on this path because no shoutcast info is loaded here, so stale text from a
        // previous track is not shown.
        audio.trackInfoShoutcast = "";
        // The description comes from the item, not the lookup, on both branches.
        audio.trackInfoDescription = item.description;

        // Display track info from the top
        audio.trackInfoScrollY = 0;
        // The flag and all fields are set before the dialog call at the end.
        audio.showingTrackInfo = true;

        // No item is waiting for track info any more
        audio.pendingTrackInfoItem = null;

        // Create track info dialog
        audio.showDialog(2);

    }
}
