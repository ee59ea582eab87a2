package com.synelin.masterkicau;

/**
 * LoadCallback class for getting track information.
 */
final class Audio562700$17 implements LoadCallback {

    // Outer that owns this inner class
    final Audio562700 audio;

    // Current track associated with this site info
    final AudioItem item;

    /**
     * Instantiates a new "load callback" class.
     * @param audio Outer activity
     * @param audioItem Audio item to get info on.
     */
    Audio562700$17(Audio562700 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Handles loaded track info.
     * @param trackInfo artist, album and year info; may be null
     */
    @Override
    public final void onLoaded(TrackInfo trackInfo) {

        // Close progress dialog if it is still showing
        audio.removeDialog(3);

        // Reset loading continue state flags
        Audio562700.clearLoadingState(audio);

        // Supply default strings if track info is not available
        audio.trackInfoTitle = item.title;
        // A null result leaves only title and description; the other fields are set to empty
        // strings, never left from a previous track.
        if (trackInfo != null) {

            // Store artist, album, and year strings
            audio.trackInfoArtist = trackInfo.artist;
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
        audio.trackInfoDescription = item.description;

        // Display track info
        Audio562700.refreshTrackInfoView(audio);
        // Set after the view is refreshed and before the state is saved, so the saved state
        // records the info as showing.
        audio.showingTrackInfo = true;

        // Save info for view refreshing
        Audio562700.saveTrackInfoState(audio);

        // Create track info dialog
        audio.showDialog(2);

    }
}
