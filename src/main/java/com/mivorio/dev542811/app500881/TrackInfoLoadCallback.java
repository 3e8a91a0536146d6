package com.mivorio.dev542811.app500881;

/**
 * Ties one item to the podcast screen so its loaded metadata is shown for that item.
 */
final class TrackInfoLoadCallback implements ShoutcastStatusTask.Listener
{
	final Podcast34502 podcast;
	final AudioItem item;
	
	TrackInfoLoadCallback(Podcast34502 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public void onMetadataLoaded(TrackMetadata result)
	{
		podcast.showTrackInfo(item, result);
	}
	
	@Override
	public void onError(String response, int responseCode)
	{
		// Only codes -3 and -1 record the item's URL, so its status page is not read again
		switch (responseCode)
		{
		case -3:
		case -1:
			// Other codes leave lastBadHtml unchanged.
			podcast.lastBadHtml = item.uri;
			break;
		}
	}
	
}
