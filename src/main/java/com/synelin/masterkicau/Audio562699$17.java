package com.synelin.masterkicau;

final class Audio562699$17 implements TrackInfoCallback
{
	final Audio562699 Audio562699_this;
	final AudioItem item;

	Audio562699$17(Audio562699 audio, AudioItem item)
	{
		Audio562699_this = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		Audio562699_this.removeDialog(3);
		Audio562699_this.trackInfoTask = null;
		Audio562699_this.trackInfoTitle = item.title;
		// With no track info, artist, album and year are set to empty strings, so values from an
		// earlier track are not shown.
		if (trackInfo != null)
		{
			Audio562699_this.trackInfoArtist = trackInfo.artist;
			Audio562699_this.trackInfoAlbum = trackInfo.album;
			Audio562699_this.trackInfoYear = trackInfo.year;
		}
		else
		{
			Audio562699_this.trackInfoArtist = "";
			Audio562699_this.trackInfoAlbum = "";
			Audio562699_this.trackInfoYear = "";
		}
		Audio562699_this.trackInfoShoutcast = "";
		Audio562699_this.trackInfoDescription = item.description;
		Audio562699_this.trackInfoScrollY = 0;
		Audio562699_this.showingTrackInfo = true;
		Audio562699_this.pendingTrackInfoItem = null;
		Audio562699_this.showDialog(2);
	}
}
