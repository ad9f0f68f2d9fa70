package com.zallerel.yirumadanrichardpiano;

final class Audio410653$17 implements TrackLookupCallback {
	final Audio410653 owner;
	final AudioItem item;

	Audio410653$17(Audio410653 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackLookupResult track) {
		owner.removeDialog(3);
		Audio410653.access$5300(owner);
		owner.trackInfoTitle = item.title;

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

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio410653.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio410653.access$5500(owner);
		owner.showDialog(2);
	}
}
