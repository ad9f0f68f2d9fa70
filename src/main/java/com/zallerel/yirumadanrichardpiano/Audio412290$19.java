package com.zallerel.yirumadanrichardpiano;

import android.widget.Toast;

final class Audio412290$19 implements Runnable {
	final Audio412290 owner;

	Audio412290$19(Audio412290 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
