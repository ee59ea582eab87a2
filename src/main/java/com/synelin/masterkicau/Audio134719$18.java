package com.synelin.masterkicau;

final class Audio134719$18 implements Runnable {
    final Audio134719 this$0;
    final AudioItem val$item;

    Audio134719$18(Audio134719 paramAudio134719, AudioItem paramAudioItem) {
        this.this$0 = paramAudio134719;
        this.val$item = paramAudioItem;
    }

    /**
     * This gives the same result as a null track info: dialog 3 is removed, and dialog 2 shows
     * only the item's title and description.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
