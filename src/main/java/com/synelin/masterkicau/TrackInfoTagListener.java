/*
 * Receives the tag lookup result for one AudioItem and writes it straight into the Audio134725
 * activity's track info fields, then switches the dialogs. The item's own title and description
 * are used whatever the tags say.
 */
package com.synelin.masterkicau;

final class TrackInfoTagListener implements TrackInfoCallback
{
	final Audio134725 activity;
	final AudioItem item;
	
	TrackInfoTagListener(Audio134725 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Replaces dialog 3 with dialog 2. A null result leaves artist, album and year empty, and the
	 * shoutcast field is always cleared.
	 */
	@Override
	public void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		// Clearing infoTask tells the activity that no lookup is running any more.
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Resets the scroll so the new dialog starts at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
