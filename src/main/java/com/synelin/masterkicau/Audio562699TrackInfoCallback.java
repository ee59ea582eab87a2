/*
 * Writes a finished tag lookup's result for one item into the activity's track info fields and
 * opens dialog 2.
 */
package com.synelin.masterkicau;

final class Audio562699TrackInfoCallback implements TrackInfoCallback
{
	final Audio562699 activity;
	final AudioItem item;

	Audio562699TrackInfoCallback(Audio562699 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		// The task reference is cleared first, and the pending item only just before the dialog
		// opens.
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// With no track info, artist, album and year are set to empty strings, so values from an
		// earlier track are not shown.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Stream text is always blank on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Scroll starts at the top for the new text.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
