/*
 * Removes dialog 3 from the given activity and shows the unable_to_get_track_info string in a long
 * toast.
 */
package com.synelin.masterkicau;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
    final Activity outer;

    TrackInfoErrorRunnable(Activity outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
