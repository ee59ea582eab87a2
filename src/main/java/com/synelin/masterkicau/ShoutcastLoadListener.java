package com.synelin.masterkicau;

/**
 * Forwards loaded metadata for one item. Only error codes -3 and -1 keep the stream URL; other
 * codes are dropped.
 */
final class ShoutcastLoadListener implements RemoteMetadataTask.StreamInfoListener
{
	final Audio134725 activity;
	final AudioItem item;

	ShoutcastLoadListener(Audio134725 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onLoaded(ShoutcastInfo info)
	{
		activity.showTrackInfo(item, info);
	}

	@Override
	public void onError(String url, int errorCode)
	{
		switch(errorCode)
		{
		case RemoteMetadataTask.ERROR_NOT_SHOUTCAST: 
		case RemoteMetadataTask.ERROR_BAD_HTML: 
			activity.lastBadUrl = url;
			break;
		}
	}
}
