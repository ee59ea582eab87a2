package com.synelin.masterkicau;

import android.widget.Toast;

final class Audio562699$19 implements Runnable
{
	final Audio562699 Audio562699_this;

	Audio562699$19(Audio562699 audio)
	{
		Audio562699_this = audio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast instead of the info dialog.
		Audio562699_this.removeDialog(3);
		Toast.makeText(Audio562699_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
