package com.zallerel.yirumadanrichardpiano;

final class Audio410653$16 implements StreamInfoTask.OnResultListener {
	final Audio410653 owner;
	final AudioItem item;

	Audio410653$16(Audio410653 owner, AudioItem item) {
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
