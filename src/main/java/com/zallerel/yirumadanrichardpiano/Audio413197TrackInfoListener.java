/*
 * Fills the Audio413197 screen's track-info fields when tag reading for the captured item
 * finishes, then opens dialog 2. The tags supply only artist, album and year.
 */
package com.zallerel.yirumadanrichardpiano;

final class Audio413197TrackInfoListener implements TrackInfoTask.Listener {
    final Audio413197 activity;
    final AudioItem item;

    Audio413197TrackInfoListener(Audio413197 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoReady(AudioItem trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        // pendingTask is cleared at once, while pendingItem is cleared only after every field has
        // been filled.
        this.activity.pendingTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The SHOUTcast text is always cleared, whatever tags arrive.
        this.activity.trackInfoShoutcast = "";
        // Title and description always come from the playlist item, never from the tag result.
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        // Every track field is set before dialog 2 is shown.
        this.activity.showDialog(2);
    }
}
