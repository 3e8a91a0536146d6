package com.mivorio.dev542811.app500881;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads media tags on a background thread. The listener is called on the main thread through
 * onPostExecute.
 */
public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, VideoMetadata> implements TrackInfoTask {

    private MetadataListener listener;

    public MetadataLoadTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected VideoMetadata doInBackground(AssetFileDescriptor... assetFileDescriptors) {
        VideoMetadata result;

        // Only the first descriptor is read, so at least one must be passed. A null one yields
        // empty metadata.
        if (assetFileDescriptors[0] == null) {
            // Ensure we return an empty result if metadata load fails
            result = VideoMetadata.empty();
            return result;
        }

        // Use the standard Android media metadata retriever
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Read the resource file or the media metadata
            retriever.setDataSource(
                    assetFileDescriptors[0].getFileDescriptor(),
                    assetFileDescriptors[0].getStartOffset(),
                    assetFileDescriptors[0].getLength());

            result = new VideoMetadata.Builder()
                    .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            // Ensure we return an empty result if metadata load fails
            result = VideoMetadata.empty();
        } catch(RuntimeException ex) {
            ex.printStackTrace();
            // Retriever can throw an exception for malformed data etc.
            // Ensure we return an empty result if metadata load fails
            result = VideoMetadata.empty();
        } finally {
            // Frees the retriever's native resources on every path through the try.
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
	protected void onPostExecute(VideoMetadata result) {
		// A cancelled task never calls the listener.
		if (!isCancelled() && listener != null) {
			listener.onMetadata(result);
		}
	}

	/**
	 * Performs cleanup if the current task is cancelled.
	 */
	@Override
	protected void onCancelled() {
		this.listener = null;
	}
}
