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
	public final void onError(String html, int statusCode)
	{
		// Only codes -1 and -3 keep the stream URL in lastBadHtml; every other code is ignored.
		switch (statusCode)
		{
			case -1:	// fall through
			case -3:
				activity.lastBadHtml = html;
				break;
			
			default:
				break;
		}
	}
}
