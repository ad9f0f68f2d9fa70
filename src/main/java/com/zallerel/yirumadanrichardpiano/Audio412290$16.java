package com.zallerel.yirumadanrichardpiano;

final class Audio412290$16 implements StreamInfoTask.OnResultListener {
	final Audio412290 owner;
	final AudioItem item;

	Audio412290$16(Audio412290 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReady(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
		// dropped.
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = html;
	}
}
