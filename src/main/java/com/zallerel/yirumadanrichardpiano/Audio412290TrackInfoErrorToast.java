/*
 * Closes DIALOG_PENDING_TRACK_INFO and shows a long toast. pendingTask and pendingItem are left
 * unchanged.
 */
package com.zallerel.yirumadanrichardpiano;

import android.widget.Toast;

final class Audio412290TrackInfoErrorToast implements Runnable {
	final Audio412290 owner;

	Audio412290TrackInfoErrorToast(Audio412290 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio412290.DIALOG_PENDING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
