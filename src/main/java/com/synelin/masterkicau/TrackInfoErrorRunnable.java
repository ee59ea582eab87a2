package com.synelin.masterkicau;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
    final Audio134724 outer;

    TrackInfoErrorRunnable(Audio134724 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and reports the failure as a long toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
