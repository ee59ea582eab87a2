/*
 * Used when no tag lookup result exists: dialog 2 opens for one item with only its title and
 * description.
 */
package com.synelin.masterkicau;

final class Audio562699TrackInfoFallbackRunnable implements Runnable
{
	final Audio562699 activity;
	final AudioItem item;

	Audio562699TrackInfoFallbackRunnable(Audio562699 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same as the track-info callback but with no info: only title and description are filled,
		// and the rest are cleared before dialog 2 is shown.
		activity.removeDialog(3);
		// Both the task and the pending item are released before any field is filled.
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Reset so the new text opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
