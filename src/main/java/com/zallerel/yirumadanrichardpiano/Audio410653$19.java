package com.zallerel.yirumadanrichardpiano;

import android.widget.Toast;

final class Audio410653$19 implements Runnable {
	final Audio410653 owner;

	Audio410653$19(Audio410653 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
