/*
 * Failure path of a track info lookup: dialog 3 is removed and a long toast is shown, with no
 * field changes.
 */
package com.synelin.masterkicau;

import android.widget.Toast;

final class Audio134726TrackInfoErrorRunnable implements Runnable {
	
	Audio134726TrackInfoErrorRunnable(final Audio134726 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio134726 activity;
}
