/*
 * Receives one stream lookup's outcome for a single item: loaded info is handed to the owner for
 * display, and two error codes record the failing URL on the owner.
 */
package com.synelin.masterkicau;

final class Audio134722StreamInfoListener implements RemoteMetadataTask.StreamInfoListener {
    final Audio134722 owner;
    final AudioItem item;

    Audio134722StreamInfoListener(Audio134722 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        // Uses the item captured at construction, not whatever the owner holds now.
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 store the stream URL in lastBadUrl. Every other code is
        // ignored and leaves the earlier value in place.
        if (code != RemoteMetadataTask.ERROR_NOT_SHOUTCAST && code != RemoteMetadataTask.ERROR_BAD_HTML) {
            return;
        }
        this.owner.lastBadUrl = url;
    }
}
