package com.synelin.masterkicau;

import android.widget.Toast;

final class Audio134719$19 implements Runnable {
    final Audio134719 this$0;

    Audio134719$19(Audio134719 paramAudio134719) {
        this.this$0 = paramAudio134719;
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
