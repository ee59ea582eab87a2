/*
 * Opens dialog 2 for one item without tag data, filling only the item's title and description.
 */
package com.synelin.masterkicau;

final class Audio134726TrackInfoFallbackRunnable implements Runnable {
	
	Audio134726TrackInfoFallbackRunnable(final Audio134726 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows the track info dialog with only the item's title and description. The other fields
		// are cleared so that no earlier values remain.
		this.activity.removeDialog(3);
		// The finished task and the pending item are both released before any field is written.
		this.activity.metadataTask = null;
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Starts the new text at the top instead of at an earlier scroll offset.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
	
	final AudioItem item;
	
	final Audio134726 activity;
}
