package com.synelin.masterkicau;

final class Audio134722$17 implements TrackInfoCallback {
    final Audio134722 this$0;
    final AudioItem val$item;

    Audio134722$17(Audio134722 paramAudio134722, AudioItem paramAudioItem) {
        this.this$0 = paramAudio134722;
        this.val$item = paramAudioItem;
    }

    /**
     * A null TrackInfo still opens dialog 2. Artist, album and year become empty strings, while
     * the title and description come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (paramTrackInfo != null) {
            this.this$0.trackInfoArtist = paramTrackInfo.artist;
            this.this$0.trackInfoAlbum = paramTrackInfo.album;
            this.this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whatever the lookup returned.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
