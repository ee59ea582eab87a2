package com.synelin.masterkicau;

final class Audio562699$18 implements Runnable
{
	final Audio562699 Audio562699_this;
	final AudioItem item;

	Audio562699$18(Audio562699 audio, AudioItem item)
	{
		Audio562699_this = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same as the track-info callback but with no info: only title and description are filled,
		// and the rest are cleared before dialog 2 is shown.
		Audio562699_this.removeDialog(3);
		Audio562699_this.trackInfoTask = null;
		Audio562699_this.pendingTrackInfoItem = null;
		Audio562699_this.trackInfoTitle = item.title;
		Audio562699_this.trackInfoArtist = "";
		Audio562699_this.trackInfoAlbum = "";
		Audio562699_this.trackInfoYear = "";
		Audio562699_this.trackInfoShoutcast = "";
		Audio562699_this.trackInfoDescription = item.description;
		Audio562699_this.trackInfoScrollY = 0;
		Audio562699_this.showingTrackInfo = true;
		Audio562699_this.showDialog(2);
	}
}
