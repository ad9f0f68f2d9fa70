package com.zallerel.yirumadanrichardpiano;

import android.widget.Toast;

final class Audio413197$19 implements Runnable {
    final Audio413197 activity;

    Audio413197$19(Audio413197 audio413197) {
        this.activity = audio413197;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
