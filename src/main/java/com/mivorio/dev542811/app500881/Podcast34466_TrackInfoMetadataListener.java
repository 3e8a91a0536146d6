/*
 * Listener for the tags read for one item: it clears the pending fetch on the podcast screen,
 * copies the item's title and description and the tags' artist, album and year into the track-info
 * fields, rebuilds the menu, opens dialog 2 and logs a MediaMetadata event.
 */
package com.mivorio.dev542811.app500881;

/**
 * Fills track info from video metadata and then shows dialog 2. A null result still shows the
 * dialog, with empty artist, album and year.
 */
final class Podcast34466_TrackInfoMetadataListener implements MetadataListener
{
    @Override
    public final void onMetadata(VideoMetadata videometadata)
    {
        // Dialog 3 is removed before the fields are reset and refilled.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
        podcast.trackInfoTitle = item.title;
        // A failed read in RemoteTrackInfoTask arrives as empty metadata, not null, and so takes
        // this first branch.
        if(videometadata != null)
        {
            podcast.trackInfoArtist = videometadata.artist;
            podcast.trackInfoAlbum = videometadata.album;
            podcast.trackInfoYear = videometadata.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast field is always blank for track info read from tags.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.supportInvalidateOptionsMenu();
        // Set only after the views are refreshed, and before the dialog is prepared and shown.
        podcast.showingTrackInfo = true;
        podcast.trackInfoScrollY = 0;
        podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }

    final Podcast34466 podcast;
    final AudioItem item;

    Podcast34466_TrackInfoMetadataListener(Podcast34466 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }
}
