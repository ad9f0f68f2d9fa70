/*
 * Passes the result of one item's stream lookup back to its Audio412290 screen. Metadata goes to
 * showTrackInfo together with that item, and page errors leave the failing URL in lastBadHtml.
 */
package com.zallerel.yirumadanrichardpiano;

final class Audio412290StreamInfoListener implements StreamInfoTask.OnResultListener {
	final Audio412290 owner;
	final AudioItem item;

	Audio412290StreamInfoListener(Audio412290 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReady(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes ERROR_BAD_PAGE and ERROR_NO_PAGE keep the stream URL in lastBadHtml.
		// Other errors are dropped.
		if (errorCode == StreamInfoTask.ERROR_BAD_PAGE || errorCode == StreamInfoTask.ERROR_NO_PAGE)
			owner.lastBadHtml = url;
	}
}
