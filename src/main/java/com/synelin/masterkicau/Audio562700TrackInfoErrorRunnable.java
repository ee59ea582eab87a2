/*
 * Handles a failed track info lookup for the activity. It holds only the activity and no item,
 * because nothing about the track is shown on this path.
 */
package com.synelin.masterkicau;

import android.widget.Toast;

/**
 * Runnable for handling track info failure.
 */
final class Audio562700TrackInfoErrorRunnable implements Runnable {
    // Outer that owns this inner class
    final Audio562700 audio;

    /**
     * Instantiates a new failure runnable.
     * @param audio Outer activity
     */
    Audio562700TrackInfoErrorRunnable(Audio562700 audio) {
        // Set once here; the runnable keeps no other state.
        this.audio = audio;
    }

    /**
     * Close progress dialog and display "unable to get track
     * info" toast message.
     */
    @Override
    public final void run() {
        // Unlike the fallback path, no fields change and no track info dialog follows; the user
        // sees only the toast.
        audio.removeDialog(3);

        // LENGTH_LONG keeps the failure message on screen longer than a short toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
