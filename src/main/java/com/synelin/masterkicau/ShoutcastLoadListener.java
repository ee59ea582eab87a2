package com.synelin.masterkicau;

/**
 * Forwards loaded metadata for one item. Only error codes -3 and -1 keep the stream URL; other
 * codes are dropped.
 */
final class ShoutcastLoadListener implements RemoteMetadataTask.StreamInfoListener
{
	final Audio134725 activity;
	final AudioItem item;

	ShoutcastLoadListener(Audio134725 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public void onLoaded(ShoutcastInfo shoutcastinfo)
	{
		activity.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public void onError(String url, int errorCode)
	{
		switch(errorCode)
		{
		case RemoteMetadataTask.ERROR_NOT_SHOUTCAST: 
		case RemoteMetadataTask.ERROR_BAD_HTML: 
			activity.lastBadHtml = url;
			break;
		}
	}
}
