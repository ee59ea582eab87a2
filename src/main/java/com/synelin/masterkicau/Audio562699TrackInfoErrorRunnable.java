/*
 * Failure path of a track info lookup: only dialog 3 and a long toast are affected, and no track
 * info fields change.
 */
package com.synelin.masterkicau;

import android.widget.Toast;

final class Audio562699TrackInfoErrorRunnable implements Runnable
{
	final Audio562699 activity;

	Audio562699TrackInfoErrorRunnable(Audio562699 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast instead of the info dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
