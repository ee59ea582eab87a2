/*
 * Applies a finished tag lookup for one item to the activity's track info fields, then swaps
 * dialog 3 for dialog 2.
 */
package com.synelin.masterkicau;

final class Audio134726TrackInfoCallback implements TrackInfoCallback {
	
	Audio134726TrackInfoCallback(final Audio134726 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Shows track info for item. Artist, album and year come from trackInfo.
		this.activity.removeDialog(3);
		// The finished task reference is cleared here and the pending item just before the dialog,
		// so neither remains once dialog 2 opens.
		this.activity.metadataTask = null;
		this.activity.trackInfoTitle = this.item.title;
		
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result sets empty strings rather than keeping values from a previous track.
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingItem = null;
		this.activity.showDialog(2);
		return;
	}
	
	final AudioItem item;
	
	final Audio134726 activity;
}
