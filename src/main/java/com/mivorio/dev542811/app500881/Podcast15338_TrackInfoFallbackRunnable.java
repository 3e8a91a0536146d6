/*
 * Runnable tied to one podcast screen and one item; its run drops the pending track-info fetch,
 * writes the item's title and description into the screen's track-info fields, opens dialog 2 and
 * logs the event.
 */
package com.mivorio.dev542811.app500881;

/**
 * Shows the same track info dialog using only the item's title and description, with every other
 * field blank.
 */
final class Podcast15338_TrackInfoFallbackRunnable implements Runnable {
    final Podcast15338 podcast;
    final AudioItem item;

    Podcast15338_TrackInfoFallbackRunnable(Podcast15338 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Both pending-fetch references are cleared, so the screen no longer holds the finished
        // fetch or its item.
        podcast.trackInfoTask = null;
        podcast.pendingAudioItem = null;
        podcast.supportInvalidateOptionsMenu();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top rather than where an earlier track info was left.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        // The analytics label is what tells this path apart from the metadata one.
        Analytics.logCustomEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
