package com.synelin.masterkicau;

final class TrackLoadListener implements ContentLoader.LoadCallback {
    final Audio134718 owner;
    final AudioItem item;

    TrackLoadListener(Audio134718 owner_, AudioItem item_) {
        owner = owner_;
        item = item_;
    }

    @Override
    public final void onLoaded(LoadedContent t) {
        Audio134718.access$3300(owner, item, t);
    }

    @Override
    public final void onFailed(String s, int i) {
        // Only failure codes -3 and -1 record the returned text. All other codes leave
        // lastFailedHtml unchanged.
        if(i != -3 && i != -1)
            return;
        owner.lastFailedHtml = s;
    }
}
