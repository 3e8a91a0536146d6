/*
 * Runnable for the podcast screen's fallback path: it drops the pending fetch, fills the
 * track-info fields from the item alone, marks the dialog as showing, opens dialog 2 and logs the
 * event under the error label.
 */
package com.mivorio.dev542811.app500881;

/**
 * Shows track info with only title and description, the other fields left empty.
 */
final class Podcast34466_TrackInfoFallbackRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
        // The scroll position is reset here, before the fields are filled. Showing dialog 2 then
        // updates its views.
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The menu is rebuilt after the fields are set but before showingTrackInfo becomes true.
        podcast.supportInvalidateOptionsMenu();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        // This error label separates this path from the MediaMetadata one in the analytics.
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Podcast34466 podcast;
    final AudioItem item;

    Podcast34466_TrackInfoFallbackRunnable(Podcast34466 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
