package com.synelin.masterkicau;

final class TrackLoadListener implements RemoteMetadataTask.StreamInfoListener {
    final Audio134718 owner;
    final AudioItem item;

    TrackLoadListener(Audio134718 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only failure codes -3 and -1 record the stream URL. All other codes leave
        // lastBadUrl unchanged.
        if(code != RemoteMetadataTask.ERROR_NOT_SHOUTCAST && code != RemoteMetadataTask.ERROR_BAD_HTML)
            return;
        owner.lastBadUrl = url;
    }
}
