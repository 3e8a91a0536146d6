package com.mivorio.dev542811.app500881;

final class Podcast15338$16 implements MetadataListener {
    final Podcast15338 this$0;
    final AudioItem val$data;

    Podcast15338$16(Podcast15338 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$data = audioItem;
    }

    @Override
    public final void onMetadata(VideoMetadata metadata) {
        // Dialog 3 is removed and the pending fetch dropped before dialog 2 is shown, as in
        // the other track-info callbacks.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.pendingAudioItem = null;
        this.this$0.trackInfoTitle = this.val$data.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$data.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.supportInvalidateOptionsMenu();
        this.this$0.showDialog(2);
        Analytics.logCustomEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
