package com.synelin.masterkicau;

import android.widget.Toast;

final class Audio134726$19 implements Runnable {
	
	Audio134726$19(final Audio134726 audio134726) {
		this.this$0 = audio134726;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Audio134726 this$0;
}
