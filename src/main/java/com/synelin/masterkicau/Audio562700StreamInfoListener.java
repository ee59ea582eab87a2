/*
 * Carries one item through a stream lookup and reports the outcome to the activity. Loaded info
 * goes to showTrackInfo with that item, and two error codes store the failing URL in lastBadUrl.
 * The item and activity are fixed at construction, so a listener always speaks about the track it
 * was created for.
 */
package com.synelin.masterkicau;

/**
 * Stream listener for getting track information.
 */
final class Audio562700StreamInfoListener implements RemoteMetadataTask.StreamInfoListener {

    // Outer that owns this inner class
    final Audio562700 audio;

    // Current track associated with shoutcast description
    final AudioItem item;

    /**
     * Instantiates a new "load callback" class.
     * @param audio Outer activity
     * @param item Current track
     */
    Audio562700StreamInfoListener(Audio562700 audio, AudioItem item) {
        // Both references are final and set only here, so each listener serves one activity and
        // one item for its whole life.
        this.audio = audio;
        this.item = item;
    }

    /**
     * Handles successfully loaded shoutcast info.
     * @param shoutcastInfo title, site and genre info
     */
    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        // Delegates to the outer activity with this callback's track.
        audio.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Handles unsuccessful shoutcast html page connection.
     * @param url URL of the stream whose page failed
     * @param errorCode Error code; the URL is kept for -3 and -1
     */
    @Override
    public final void onError(String url, int errorCode){
        // Only codes -3 and -1 keep the URL; all other codes are ignored here.
        switch (errorCode) {
            case RemoteMetadataTask.ERROR_NOT_SHOUTCAST:
            case RemoteMetadataTask.ERROR_BAD_HTML:
                // Overwrites any URL kept from an earlier failure.
                audio.lastBadUrl = url;
                break;
        }
    }
}
