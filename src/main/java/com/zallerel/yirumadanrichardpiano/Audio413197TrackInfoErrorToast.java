package com.zallerel.yirumadanrichardpiano;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. pendingTask and pendingItem are left unchanged.
 */
final class Audio413197TrackInfoErrorToast implements Runnable {
    final Audio413197 activity;

    Audio413197TrackInfoErrorToast(Audio413197 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
