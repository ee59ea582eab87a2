package com.synelin.masterkicau;

final class Audio562699$16 implements RemoteMetadataTask.StreamInfoListener
{
	final Audio562699 Audio562699_this;
	final AudioItem item;

	Audio562699$16(Audio562699 audio, AudioItem item)
	{
		Audio562699_this = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo)
	{
		Audio562699_this.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String html, int statusCode)
	{
		// Only codes -1 and -3 keep the stream URL in lastBadHtml; every other code is ignored.
		switch (statusCode)
		{
			case -1:	// fall through
			case -3:
				Audio562699_this.lastBadHtml = html;
				break;
			
			default:
				break;
		}
	}
}
