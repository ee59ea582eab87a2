/*
 * Removes dialog 3 from owner and then shows a long toast saying the track info could not be
 * obtained.
 */
package com.synelin.masterkicau;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    final Audio134718 owner;

    TrackErrorRunnable(Audio134718 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 goes first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
