package com.synelin.masterkicau;

/**
 * Shows dialog 2 with only the item's title and description; every other track info field is
 * emptied.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio134725 activity;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio134725 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}
	
	@Override
	public void run()
	{
		activity.removeDialog(3);
		activity.stopTitleBlink();
		activity.startRefreshAnimation();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
