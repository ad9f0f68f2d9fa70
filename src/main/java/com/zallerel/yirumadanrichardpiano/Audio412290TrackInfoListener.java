/*
 * Fills the Audio412290 screen's track-info fields when tag reading finishes, then opens
 * DIALOG_TRACK_INFO. Title and description always come from the playlist item, never from the
 * tags.
 */
package com.zallerel.yirumadanrichardpiano;

final class Audio412290TrackInfoListener implements TrackInfoTask.Listener {
	final Audio412290 owner;
	final AudioItem item;

	Audio412290TrackInfoListener(Audio412290 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReady(AudioItem track) {
		owner.removeDialog(Audio412290.DIALOG_PENDING_TRACK_INFO);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;

		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// SHOUTcast text is always cleared for a tagged track.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(Audio412290.DIALOG_TRACK_INFO);
	}
}
