/*
 * Fallback for when track details cannot be read: it closes the waiting dialog, clears the pending
 * task and item, fills track info from the item's title and description with blank artist, album,
 * year and station text, shows the info dialog, and logs the event.
 */
package com.mivorio.dev542811.app500881;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Podcast34502 podcast;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Podcast34502 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public void run()
	{
		podcast.removeDialog(Podcast34502.DIALOG_GETTING_TRACK_INFO);
		podcast.currentTask = null;
		podcast.pendingAudioItem = null;
		podcast.trackInfoScrollY = 0;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.supportInvalidateOptionsMenu();
		// The options menu is invalidated just before this flag is set.
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast34502.DIALOG_TRACK_INFO);
		Analytics.logCustomEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
