/*
 * Receives the tags read for one item and shows them in dialog 2: the item's own title and
 * description plus artist, album and year from the tags, with empty strings in their place when
 * the result is null.
 */
package com.mivorio.dev542811.app500881;

final class Podcast15338_TrackInfoMetadataListener implements MetadataListener {
    final Podcast15338 podcast;
    final AudioItem item;

    Podcast15338_TrackInfoMetadataListener(Podcast15338 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadata(VideoMetadata metadata) {
        // Dialog 3 is removed and the pending fetch dropped before dialog 2 is shown, as in
        // the other track-info callbacks.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingAudioItem = null;
        podcast.trackInfoTitle = item.title;
        // RemoteTrackInfoTask sends empty metadata rather than null when the tags can't be read,
        // so a failed read takes this first branch.
        if (metadata != null) {
            podcast.trackInfoArtist = metadata.artist;
            podcast.trackInfoAlbum = metadata.album;
            podcast.trackInfoYear = metadata.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Always cleared on this path.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // Here the menu is rebuilt after the fields are filled, whereas the fallback runnable
        // rebuilds it before filling them.
        podcast.supportInvalidateOptionsMenu();
        podcast.showDialog(2);
        Analytics.logCustomEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
