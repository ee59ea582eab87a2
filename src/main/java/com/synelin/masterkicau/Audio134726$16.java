package com.synelin.masterkicau;

final class Audio134726$16 implements RemoteMetadataTask.StreamInfoListener {
	
	Audio134726$16(final Audio134726 activity, final AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
		this.this$0.showTrackInfo(this.item, shoutcastInfo);
	}
	
	@Override
	public final void onError(final String html, final int error) {
		// Only error codes -1 and -3 keep the stream URL in lastBadHtml; any other code is ignored.
		switch (error) {
			case -1:
			case -3:
				this.this$0.lastBadHtml = html;
				return;
		}
		return;
	}
	
	final AudioItem item;
	
	final Audio134726 this$0;
}
