package com.synelin.masterkicau;

final class Audio562699$16 implements Audio562699_HtmlLoadTask.LoadCallback
{
	final Audio562699 Audio562699_this;
	final AudioItem item;

	Audio562699$16(Audio562699 audio, AudioItem item)
	{
		Audio562699_this = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(Audio562699_ShoutcastInfo shoutcastInfo)
	{
		Audio562699.access$3300(Audio562699_this, item, shoutcastInfo);
	}
	
	@Override
	public final void onHtmlStatus(String html, int statusCode)
	{
		// Only codes -1 and -3 keep the HTML in lastBadHtml; every other code is ignored.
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
