package com.zallerel.yirumadanrichardpiano;

final class Audio412290$17 implements TrackLookupCallback {
	final Audio412290 owner;
	final AudioItem item;

	Audio412290$17(Audio412290 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackLookupResult track) {
		owner.removeDialog(3);
		Audio412290.access$5300(owner);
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
		Audio412290.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio412290.access$5500(owner);
		owner.showDialog(2);
	}
}
