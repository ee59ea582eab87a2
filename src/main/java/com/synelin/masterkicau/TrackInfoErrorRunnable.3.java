package com.synelin.masterkicau;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
{
    final Audio562697 owner;
    
    TrackInfoErrorRunnable(Audio562697 owner) 
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
