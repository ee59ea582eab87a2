package com.synelin.masterkicau;

final class Audio134719$16 implements RemoteMetadataTask.StreamInfoListener {
    final Audio134719 this$0;
    final AudioItem val$item;

    Audio134719$16(Audio134719 paramAudio134719, AudioItem paramAudioItem) {
        this.this$0 = paramAudio134719;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo paramShoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, paramShoutcastInfo);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only error codes -3 and -1 store the stream URL in lastFailedHtml. Every other code is
        // ignored and leaves the earlier value in place.
        if (paramInt != -3 && paramInt != -1) {
            return;
        }
        this.this$0.lastFailedHtml = paramString;
    }
}
