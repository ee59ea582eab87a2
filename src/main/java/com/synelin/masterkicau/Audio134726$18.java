package com.synelin.masterkicau;

final class Audio134726$18 implements Runnable {
	
	Audio134726$18(final Audio134726 activity, final AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows the track info dialog with only the item's title and description. The other fields
		// are cleared so that no earlier values remain.
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
	
	final AudioItem item;
	
	final Audio134726 this$0;
}
