/*
 * Listener for a ShoutcastStatusTask started for one item: each result, null included, goes with
 * the item to showTrackInfo, and some error codes mark the item's uri on the podcast.
 */
package com.mivorio.dev542811.app500881;

final class Podcast15338_TrackInfoLoadCallback implements ShoutcastStatusTask.Listener {
    final Podcast15338 podcast;
    final AudioItem item;

    Podcast15338_TrackInfoLoadCallback(Podcast15338 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metaData) {
        // Also reached with null right after onError, because the task reports a failure both
        // ways.
        podcast.showTrackInfo(item, metaData);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 record the item's uri in lastBadHtml, so its status page is
        // not fetched again. Every other error code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                podcast.lastBadHtml = item.uri;
                return;
            default:
                return;
        }
    }
}
