/*
 * Passes the result of one item's stream lookup back to its Audio413197 screen. The item captured
 * at construction is the one that showTrackInfo receives, whatever track plays when the result
 * arrives.
 */
package com.zallerel.yirumadanrichardpiano;

final class Audio413197StreamInfoListener implements StreamInfoTask.OnResultListener {
    final Audio413197 activity;
    final AudioItem item;

    Audio413197StreamInfoListener(Audio413197 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoReady(TrackMetadata trackMetadata) {
        // Metadata is handed over unchanged, and this class sets no fields itself.
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes ERROR_BAD_PAGE and ERROR_NO_PAGE record the URL. Any other code leaves lastBadHtml unchanged.
        if (errorCode == StreamInfoTask.ERROR_BAD_PAGE || errorCode == StreamInfoTask.ERROR_NO_PAGE) {
            this.activity.lastBadHtml = url;
        }
    }
}
