/*
 * Routes one stream lookup's result for a fixed item back to its activity: loaded info is shown,
 * and two error codes record the failing URL.
 */
package com.synelin.masterkicau;

final class Audio562699StreamInfoListener implements RemoteMetadataTask.StreamInfoListener
{
	final Audio562699 activity;
	final AudioItem item;

	Audio562699StreamInfoListener(Audio562699 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo)
	{
		activity.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Only codes -1 and -3 keep the stream URL in lastBadUrl; every other code is ignored.
		switch (code)
		{
			case RemoteMetadataTask.ERROR_BAD_HTML:	// fall through
			case RemoteMetadataTask.ERROR_NOT_SHOUTCAST:
				// Replaces any URL left by an earlier failure.
				activity.lastBadUrl = url;
				break;
			
			default:
				break;
		}
	}
}
