package com.synelin.masterkicau;

import android.widget.Toast;

final class Audio134722$19 implements Runnable {
    final Audio134722 this$0;

    Audio134722$19(Audio134722 paramAudio134722) {
        this.this$0 = paramAudio134722;
    }

    /**
     * Dialog 3 is removed before the long toast reports the failure.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
