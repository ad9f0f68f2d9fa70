package com.zallerel.yirumadanrichardpiano;

final class Audio413197$17 implements TrackInfoCallback {
    final Audio413197 activity;
    final AudioItem item;

    Audio413197$17(Audio413197 audio413197, AudioItem audioItem) {
        this.activity = audio413197;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio413197.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null result clears artist, album and genre to empty strings, so values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment is always cleared, whatever the callback returns.
        this.activity.trackComment = "";
        this.activity.trackSubtitle = this.item.subtitle;
        Audio413197.access$5100(this.activity);
        this.activity.showTrackInfo = true;
        Audio413197.access$5500(this.activity);
        // Every track field is set before dialog 2 is shown.
        this.activity.showDialog(2);
    }
}
