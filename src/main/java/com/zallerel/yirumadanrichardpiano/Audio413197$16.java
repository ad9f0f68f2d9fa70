package com.zallerel.yirumadanrichardpiano;

final class Audio413197$16 implements StreamInfoTask.OnResultListener {
    final Audio413197 activity;
    final AudioItem item;

    Audio413197$16(Audio413197 audio413197, AudioItem audioItem) {
        this.activity = audio413197;
        this.item = audioItem;
    }

    @Override
    public final void onInfoReady(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 record the message. Any other code leaves lastBadHtml unchanged.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
