package com.mivorio.dev542811.app500881;

/**
 * Shows the same track info dialog using only the item's title and description, with every other
 * field blank.
 */
final class Podcast15338$17 implements Runnable {
    final Podcast15338 this$0;
    final AudioItem val$data;

    Podcast15338$17(Podcast15338 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$data = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.pendingAudioItem = null;
        this.this$0.supportInvalidateOptionsMenu();
        this.this$0.trackInfoTitle = this.val$data.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$data.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The analytics label is what tells this path apart from the metadata one.
        Analytics.logCustomEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
