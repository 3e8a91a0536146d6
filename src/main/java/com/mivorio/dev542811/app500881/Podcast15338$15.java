package com.mivorio.dev542811.app500881;

final class Podcast15338$15 implements ShoutcastStatusTask.Listener {
    final Podcast15338 this$0;
    final AudioItem val$data;

    Podcast15338$15(Podcast15338 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$data = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metaData) {
        this.this$0.showTrackInfo(this.val$data, metaData);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 record the item's uri in lastBadHtml, so its status page is
        // not fetched again. Every other error code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = this.val$data.uri;
                return;
            default:
                return;
        }
    }
}
