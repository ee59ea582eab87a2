/*
 * Opens dialog 2 for one item when no tag data exists, filling the activity's track info fields
 * from the item alone. Unlike the callback, it clears the task and pending item references before
 * writing any field, though both end in the same state.
 */
package com.synelin.masterkicau;

/**
 * Runnable for showing track information without tags.
 */
final class Audio562700TrackInfoFallbackRunnable implements Runnable {

    // Outer that owns this inner class
    final Audio562700 audio;

    // Current track
    final AudioItem item;

    /**
     * Instantiates a new fallback runnable.
     * @param audio Outer activity
     * @param item Audio item to get info on.
     */
    Audio562700TrackInfoFallbackRunnable(Audio562700 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Close progress dialog and show title without
     * artist and album info.
     */
    @Override
    public final void run() {

        // Close progress dialog if it is still showing
        audio.removeDialog(3);

        // The task has finished and no item is waiting for track info any more
        audio.pendingTrackInfoTask = null;
        audio.pendingTrackInfoItem = null;

        // Supply default title, etc., if track info is not available
        audio.trackInfoTitle = item.title;
        // Same result as a loaded callback with no track info: only title and description remain.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        // Title and description are the only values taken from the item; the other four text
        // fields are always blank on this path.
        audio.trackInfoDescription = item.description;

        // Display track info from the top
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        // Create track info dialog
        audio.showDialog(2);
    }
}
