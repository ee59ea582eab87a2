package com.synelin.masterkicau;

/**
 * LoadCallback class for getting track information.
 */
final class Audio562700$16 implements HtmlLoadTask.LoadCallback {

    // Outer that owns this inner class
    final Audio562700 audio;

    // Current track associated with shoutcast description
    final AudioItem item;

    /**
     * Instantiates a new "load callback" class.
     * @param audio Outer activity
     * @param item Current track
     */
    Audio562700$16(Audio562700 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Handles successfully loaded shoutcast info.
     * @param shoutcastInfo title, site and genre info
     */
    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        // Delegates to a static method on the outer activity with this callback's track.
        Audio562700.showTrackInfo(audio, item, shoutcastInfo);
    }

    /**
     * Handles unsuccessful shoutcast html page connection.
     * @param html HTML string retrieved from web page
     * @param errorCode Error code; the HTML is kept for -3 and -1
     */
    @Override
    public final void onError(String html, int errorCode){
        // Only codes -3 and -1 keep the returned HTML; all other codes are ignored here.
        switch (errorCode) {
            case -3:
            case -1:
                // Overwrites any HTML kept from an earlier failure.
                audio.lastBadHtml = html;
                break;
        }
    }
}
