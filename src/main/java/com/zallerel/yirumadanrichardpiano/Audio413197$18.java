package com.zallerel.yirumadanrichardpiano;

final class Audio413197$18 implements Runnable {
    final Audio413197 activity;
    final AudioItem item;

    Audio413197$18(Audio413197 audio413197, AudioItem audioItem) {
        this.activity = audio413197;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
