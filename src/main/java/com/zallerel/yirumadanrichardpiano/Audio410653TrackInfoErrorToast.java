/*
 * Closes DIALOG_GETTING_TRACK_INFO and shows a long toast. pendingTask and pendingItem are left
 * unchanged.
 */
package com.zallerel.yirumadanrichardpiano;

import android.widget.Toast;

final class Audio410653TrackInfoErrorToast implements Runnable {
	final Audio410653 owner;

	Audio410653TrackInfoErrorToast(Audio410653 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio410653.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
