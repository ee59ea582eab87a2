package com.synelin.masterkicau;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio134725 activity;
	
	TrackInfoErrorRunnable(Audio134725 audio)
	{
		activity = audio;
	}
	
	@Override
	public void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
