/*
 * doInBackground runs on a worker thread with the track URL as its first argument and builds a
 * VideoMetadata from six MediaMetadataRetriever keys; onPostExecute delivers it on the main
 * thread, and onCancelled drops the listener so a cancelled task reaches no one.
 */
package com.mivorio.dev542811.app500881;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL off the main thread, and hands them to the
 * listener on the main thread (empty tags when they cannot be read). A cancelled task never
 * calls the listener.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, VideoMetadata> implements TrackInfoTask {

    private MetadataListener listener;

    public RemoteTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected VideoMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends no extra request headers, and only uris[0] is read.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new VideoMetadata.Builder()
                    .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            // Any runtime failure, such as a source that can't be opened, yields empty metadata
            // instead of an exception, so the listener is still called.
            return VideoMetadata.empty();
        } finally {
            try {
                // release is wrapped so that a failure while freeing the retriever can't replace
                // the result being returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(VideoMetadata result) {
        if (!isCancelled() && listener != null) {
            listener.onMetadata(result);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
