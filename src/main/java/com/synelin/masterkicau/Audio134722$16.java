package com.synelin.masterkicau;

final class Audio134722$16 implements RemoteMetadataTask.StreamInfoListener {
    final Audio134722 this$0;
    final AudioItem val$item;

    Audio134722$16(Audio134722 paramAudio134722, AudioItem paramAudioItem) {
        this.this$0 = paramAudio134722;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo paramShoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, paramShoutcastInfo);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only error codes -3 and -1 store the stream URL in lastBadHtml. Every other code is
        // ignored and leaves the earlier value in place.
        if (paramInt != -3 && paramInt != -1) {
            return;
        }
        this.this$0.lastBadHtml = paramString;
    }
}
