/*
 * Failure path of a track info lookup: no field of the owner changes and no info dialog opens, so
 * the user sees only a long toast.
 */
package com.synelin.masterkicau;

import android.widget.Toast;

final class Audio134722TrackInfoErrorRunnable implements Runnable {
    final Audio134722 owner;

    Audio134722TrackInfoErrorRunnable(Audio134722 owner) {
        this.owner = owner;
    }

    /**
     * Dialog 3 is removed before the long toast reports the failure.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
