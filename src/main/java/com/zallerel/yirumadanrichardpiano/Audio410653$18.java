package com.zallerel.yirumadanrichardpiano;

final class Audio410653$18 implements Runnable {
	final Audio410653 owner;
	final AudioItem item;

	Audio410653$18(Audio410653 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio410653.access$5300(owner);
		Audio410653.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio410653.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
