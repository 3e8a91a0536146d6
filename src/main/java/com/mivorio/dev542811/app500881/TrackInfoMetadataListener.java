/*
 * Receives media metadata for one item and shows its track info dialog, taking artist, album and
 * year from the metadata and the title and description from the item.
 */
package com.mivorio.dev542811.app500881;

final class TrackInfoMetadataListener implements MetadataListener
{
	final Podcast34502 podcast;
	final AudioItem item;
	TrackInfoMetadataListener(Podcast34502 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public void onMetadata(VideoMetadata metadata)
	{
		// The track info is rebuilt from the item and metadata, then its dialog is shown.
		podcast.removeDialog(Podcast34502.DIALOG_GETTING_TRACK_INFO);
		
		podcast.currentTask = null;
		podcast.pendingAudioItem = null;
		podcast.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with those three fields blank instead.
		if (metadata != null)
		{
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Station text is always blank on this path.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.supportInvalidateOptionsMenu();
		podcast.showingTrackInfo = true;
		// The scroll position is reset, so the dialog opens at the top.
		podcast.trackInfoScrollY = 0;
		podcast.showDialog(Podcast34502.DIALOG_TRACK_INFO);
		Analytics.logCustomEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
