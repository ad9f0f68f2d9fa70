/*
 * Opens DIALOG_TRACK_INFO for an item that has no tags. It closes the progress dialog, clears both
 * pending fields, blanks artist, album, year and SHOUTcast text, keeps the item's title and
 * description, and resets the scroll.
 */
package com.zallerel.yirumadanrichardpiano;

final class Audio410653ShowUntaggedTrackInfo implements Runnable {
	final Audio410653 owner;
	final AudioItem item;

	Audio410653ShowUntaggedTrackInfo(Audio410653 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio410653.DIALOG_GETTING_TRACK_INFO);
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
		owner.showDialog(Audio410653.DIALOG_TRACK_INFO);
	}
}
