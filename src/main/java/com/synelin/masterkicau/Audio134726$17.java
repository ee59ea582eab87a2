package com.synelin.masterkicau;

final class Audio134726$17 implements TrackInfoCallback {
	
	Audio134726$17(final Audio134726 activity, final AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Shows track info for item. Artist, album and year come from trackInfo.
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.trackInfoTitle = this.item.title;
		
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
		return;
	}
	
	final AudioItem item;
	
	final Audio134726 this$0;
}
