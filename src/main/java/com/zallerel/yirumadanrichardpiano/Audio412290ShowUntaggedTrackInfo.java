/*
 * Opens DIALOG_TRACK_INFO for an item that has no tags. It closes DIALOG_PENDING_TRACK_INFO,
 * clears both pending fields, blanks artist, album, year and SHOUTcast text, keeps the item's
 * title and description, and resets the scroll.
 */
package com.zallerel.yirumadanrichardpiano;

final class Audio412290ShowUntaggedTrackInfo implements Runnable {
	final Audio412290 owner;
	final AudioItem item;

	Audio412290ShowUntaggedTrackInfo(Audio412290 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio412290.DIALOG_PENDING_TRACK_INFO);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio412290.DIALOG_TRACK_INFO);
	}
}
