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
        Audio413197.access$5300(this.activity);
        Audio413197.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackSubtitle = this.item.subtitle;
        Audio413197.access$5100(this.activity);
        this.activity.showTrackInfo = true;
        this.activity.showDialog(2);
    }
}
