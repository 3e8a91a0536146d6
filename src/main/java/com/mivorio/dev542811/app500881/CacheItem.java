/*
 * Holds an entry's mutable fields in public form, defaulting to no state, no kept file, an empty
 * file name and position zero, with each state mapped to a string resource for display.
 */
package com.mivorio.dev542811.app500881;

import android.content.Context;

/**
 * The audio cache's record of one URL: its state, whether a downloaded file is kept for it, the
 * name of that file and the saved playback position.
 */
public class CacheItem {

    /**
     * Each state keeps its label as a resource id and turns it into text only when asked, so the
     * label follows the Context's current locale.
     */
    public enum CacheState {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * NONE is the starting state; EpisodeListAdapter shows no state label for it.
     */
    public CacheState state = CacheState.NONE;
    /** A downloaded file is kept for this entry. */
    public boolean pinned;
    /** Name of the downloaded file in AudioCacheMap.getCacheDir(), "" when there is none. */
    public String localFileName = "";
    /** Saved playback position in ms. */
    public int position;

    /**
     * A fresh record with every field at its default, for a URL the cache has no entry for.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
