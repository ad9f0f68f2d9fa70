/*
 * Opens dialog 2 for an Audio413197 item that has no tags. It removes dialog 3, clears both
 * pending fields, blanks artist, album, year and SHOUTcast text, keeps the item's title and
 * description, and resets the scroll to the top.
 */
package com.zallerel.yirumadanrichardpiano;

final class Audio413197ShowUntaggedTrackInfo implements Runnable {
    final Audio413197 activity;
    final AudioItem item;

    Audio413197ShowUntaggedTrackInfo(Audio413197 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the same id that the error toast and the tag listener remove before anything
        // else.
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
