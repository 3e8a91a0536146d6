/*
 * Holds the podcast screen and the item a ShoutcastStatusTask was started for; on a failure the
 * task calls onError first and then onMetadataLoaded with null, so onTrackInfoReady also sees
 * failed loads.
 */
package com.mivorio.dev542811.app500881;

/**
 * Listener for metadata of one item. Results are shown as track info; some errors are recorded on
 * the podcast.
 */
final class Podcast34466_TrackInfoLoadCallback implements ShoutcastStatusTask.Listener
{
    final Podcast34466 podcast;
    final AudioItem item;
    
    @Override
    public final void onError(String s, int i)
    {
    	// Only codes -3 and -1 record the stream's uri, so its status page is not read again;
    	// every other code is ignored.
    	if (i == -3 || i == -1)
    		podcast.lastBadHtml = item.uri;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
    	// trackmetadata is null when the load failed.
    	podcast.onTrackInfoReady(item, trackmetadata);
    }
    
    Podcast34466_TrackInfoLoadCallback(Podcast34466 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
