package com.synelin.masterkicau;

/**
 * Runnable for timing out track information.
 */
final class Audio562700$18 implements Runnable {

    // Outer that owns this inner class
    final Audio562700 audio;

    // Current track
    final AudioItem item;

    /**
     * Instantiates a new timeout runnable.
     * @param audio Outer activity
     * @param item Audio item to get info on.
     */
    Audio562700$18(Audio562700 audio, AudioItem item) {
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

        // Reset loading continue state flags
        Audio562700.clearLoadingState(audio);
        // Saved before the fields below are reset, so the saved state holds the values from before
        // this timeout.
        Audio562700.saveTrackInfoState(audio);

        // Supply default title, etc., if track info is not available
        audio.trackInfoTitle = item.title;
        // Same result as a loaded callback with no track info: only title and description remain.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Display track info
        Audio562700.refreshTrackInfoView(audio);
        // Marked as showing so the dialog opened next matches the saved flag.
        audio.showingTrackInfo = true;

        // Create track info dialog
        audio.showDialog(2);
    }
}
