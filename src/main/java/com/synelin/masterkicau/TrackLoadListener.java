package com.synelin.masterkicau;

final class TrackLoadListener implements RemoteMetadataTask.PlaylistLoadListener {
    final Audio134718 owner;
    final AudioItem item;

    TrackLoadListener(Audio134718 owner_, AudioItem item_) {
        owner = owner_;
        item = item_;
    }

    @Override
    public final void onLoaded(ShoutcastInfo t) {
        owner.showTrackInfo(item, t);
    }

    @Override
    public final void onError(String s, int i) {
        // Only failure codes -3 and -1 record the stream URL. All other codes leave
        // lastFailedHtml unchanged.
        if(i != -3 && i != -1)
            return;
        owner.lastFailedHtml = s;
    }
}
