/*
 * Delivers one stream lookup's outcome for a fixed item to its activity, showing loaded info or
 * recording the URL for two error codes.
 */
package com.synelin.masterkicau;

final class Audio134726StreamInfoListener implements RemoteMetadataTask.StreamInfoListener {
	
	Audio134726StreamInfoListener(final Audio134726 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
		this.activity.showTrackInfo(this.item, shoutcastInfo);
	}
	
	@Override
	public final void onError(final String url, final int code) {
		// Only error codes -1 and -3 keep the stream URL in lastBadUrl; any other code is ignored.
		switch (code) {
			case RemoteMetadataTask.ERROR_BAD_HTML:
			case RemoteMetadataTask.ERROR_NOT_SHOUTCAST:
				// Overwrites any URL recorded by an earlier error.
				this.activity.lastBadUrl = url;
				return;
		}
		return;
	}
	
	final AudioItem item;
	
	final Audio134726 activity;
}
