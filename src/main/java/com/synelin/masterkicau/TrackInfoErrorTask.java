/*
 * Runnable that removes dialog 3 from the given activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.synelin.masterkicau;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
  final Audio134723 activity;

  TrackInfoErrorTask(Audio134723 audioActivity)
  {
    activity = audioActivity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
